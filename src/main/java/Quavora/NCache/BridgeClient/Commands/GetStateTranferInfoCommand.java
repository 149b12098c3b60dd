/*
 * Asks for state-transfer info with a BRIDGE_GET_STATE_TRANSFER_INFO command that carries only the
 * request id. CreateCommand builds it when the base ToByte first serializes the command.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.GetStateTransferInfoCommandProtocol;

public class GetStateTranferInfoCommand extends CommandBase {

    private GetStateTransferInfoCommandProtocol.GetStateTransferInfoCommand.Builder _getStateTransferInfoCommand;

    public GetStateTranferInfoCommand() {
        super();
        name = "GETSTATETRANSFERINFO";
        _getStateTransferInfoCommand = GetStateTransferInfoCommandProtocol.GetStateTransferInfoCommand.newBuilder();

        _getStateTransferInfoCommand.setRequestId(super.getRequestId());
    }

    @Override
    protected void CreateCommand() {
        _command = CommandProtocol.Command.newBuilder();

        _command.setRequestID(super.getRequestId());

        // The id stored in the constructor was the base default, so the current id replaces it
        // before build.
        _getStateTransferInfoCommand.setRequestId(super.getRequestId());

        _command.setBridgeGetStateTransferInfoCommand(_getStateTransferInfoCommand.build());

        _command.setType(CommandProtocol.Command.Type.BRIDGE_GET_STATE_TRANSFER_INFO);
    }
}
