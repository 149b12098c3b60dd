/*
 * Assembles the bridge initialisation request: the constructor fills a protobuf builder with the
 * bridge, client, cache and source unique ids, and CreateCommand wraps it in a BRIDGE_INIT Command
 * envelope whose request id, and the inner one, come from the base class.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.BridgeInitCommandProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;

public final class InitCommand extends CommandBase {

    private BridgeInitCommandProtocol.BridgeInitCommand.Builder _bridgeInitCommand;

    public InitCommand(String clientid, String bridgeId, String cacheID, String uniqueID) {
        super();
        name = "INITBRIDGE";
        // Kept as a builder rather than a built message, so the request id can still be
        // overwritten when CreateCommand runs.
        _bridgeInitCommand = BridgeInitCommandProtocol.BridgeInitCommand.newBuilder();
        _bridgeInitCommand.setBridgeId(bridgeId);
        _bridgeInitCommand.setClientId(clientid);
        _bridgeInitCommand.setCacheId(cacheID);
        _bridgeInitCommand.setSrcUniqueId(uniqueID);
        _bridgeInitCommand.setRequestId(super.getRequestId());
    }

    @Override
    protected void CreateCommand() {
        _command = CommandProtocol.Command.newBuilder();
        _command.setRequestID(super.getRequestId());
        // The request id is set after construction, so the inner copy is refreshed here.
        _bridgeInitCommand.setRequestId(super.getRequestId());
        _command.setType(CommandProtocol.Command.Type.BRIDGE_INIT);
        _command.setBridgeInitCommand(_bridgeInitCommand.build());
    }
}
