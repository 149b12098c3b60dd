/*
 * Builds a request for the replicator status of one cache. The constructor writes the cache id
 * into the nested message once. CreateCommand, invoked through the base ToByte, wraps that message
 * as a BRIDGE_GET_REPLICATOR_STATUS_INFO command.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.GetReplicatorStatusInfoCommandProtocol;

public class GetReplicatorStatusInfoCommand extends CommandBase {

    private GetReplicatorStatusInfoCommandProtocol.GetReplicatorStatusInfoCommand.Builder _getReplicatorStatusInfoCommand;

    public GetReplicatorStatusInfoCommand(String cacheId) {
        super();
        name = "GETREPLICATORSTATUSINFO";
        _getReplicatorStatusInfoCommand= GetReplicatorStatusInfoCommandProtocol.GetReplicatorStatusInfoCommand.newBuilder();
        _getReplicatorStatusInfoCommand.setCacheId(cacheId);
        _getReplicatorStatusInfoCommand.setRequestId(super.getRequestId());
    }

    @Override
    protected void CreateCommand() {
        _command = CommandProtocol.Command.newBuilder();

        _command.setRequestID(super.getRequestId());

        // Copied again because the constructor ran while the base id still held its default of -1.
        // The matching reply is kept in CommandResponse as raw bytes.
        _getReplicatorStatusInfoCommand.setRequestId(super.getRequestId());

        _command.setBridgeGetReplicatorStatusInfoCommand(_getReplicatorStatusInfoCommand.build());

        _command.setType(CommandProtocol.Command.Type.BRIDGE_GET_REPLICATOR_STATUS_INFO);
    }
}
