/*
 * Builds the time-sync request as a BRIDGE_SYNC_TIME protobuf command. CreateCommand, called from
 * the base ToByte, copies the current request id into both the outer command and the nested
 * message before building.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.BridgeSyncTimeProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;

public class BridgeSyncTimeCommand extends CommandBase {

    private BridgeSyncTimeProtocol.BridgeSyncTimeCommand.Builder _bridgeSyncTimeCommand;

    public BridgeSyncTimeCommand() {
        super();
        name = "BRIDGESYNCTIME";
        _bridgeSyncTimeCommand = BridgeSyncTimeProtocol.BridgeSyncTimeCommand.newBuilder();
        _bridgeSyncTimeCommand.setRequestId(super.getRequestId());
    }

    @Override
    protected void CreateCommand() {
        _command = CommandProtocol.Command.newBuilder();
        _command.setRequestID(super.getRequestId());
        // The constructor only saw the default id of -1, so the nested message takes the current
        // id here.
        _bridgeSyncTimeCommand.setRequestId(super.getRequestId());
        _command.setBridgeSyncTimeCommand(_bridgeSyncTimeCommand.build());

        _command.setType(CommandProtocol.Command.Type.BRIDGE_SYNC_TIME);
    }
}
