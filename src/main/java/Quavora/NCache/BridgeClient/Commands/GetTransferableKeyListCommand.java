/*
 * Requests the list of transferable keys with a BRIDGE_GET_TRANSFERABLE_KEY_LIST command holding
 * only the request id. CreateCommand assembles it on the first ToByte call, and CommandResponse
 * keeps the reply as serialized bytes.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.GetTransferableKeyListCommandProtocol;

public class GetTransferableKeyListCommand extends CommandBase {

    private GetTransferableKeyListCommandProtocol.GetTransferableKeyListCommand.Builder _getTransferableKeyListCommand;

    public GetTransferableKeyListCommand() {
        super();
        name = "GETTRANSFERABLEKEYLIST";
        _getTransferableKeyListCommand = GetTransferableKeyListCommandProtocol.GetTransferableKeyListCommand.newBuilder();
        _getTransferableKeyListCommand.setRequestId(super.getRequestId());
    }

    @Override
    protected void CreateCommand() {

        _command = CommandProtocol.Command.newBuilder();

        // The request id is set after construction, so the inner copy is refreshed here.
        _command.setRequestID(super.getRequestId());
        _getTransferableKeyListCommand.setRequestId(super.getRequestId());

        // build takes a snapshot of the nested builder, so a later id change reaches the bytes
        // only after ResetBytes and a new CreateCommand.
        _command.setBridgeGetTransferableKeyListCommand(_getTransferableKeyListCommand.build());

        _command.setType(CommandProtocol.Command.Type.BRIDGE_GET_TRANSFERABLE_KEY_LIST);


    }
}
