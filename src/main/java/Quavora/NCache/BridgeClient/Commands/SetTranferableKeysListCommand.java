/*
 * Wraps a serialized key list in a SETTRANSFERABLEKEYLIST request: the bytes go into the protobuf
 * builder at construction, and CreateCommand places the built message in a
 * BRIDGE_SET_TRANSFERABLE_KEY_LIST envelope with the base-class request id.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.SetTransferableKeyListCommandProtocol;
import com.google.protobuf.ByteString;

public class SetTranferableKeysListCommand extends CommandBase {

    private SetTransferableKeyListCommandProtocol.SetTransferableKeyListCommand.Builder _setTransferableKeyListCommand;

    public SetTranferableKeysListCommand(byte[] keyList) {
        super();
        name = "SETTRANSFERABLEKEYLIST";
        _setTransferableKeyListCommand = SetTransferableKeyListCommandProtocol.SetTransferableKeyListCommand.newBuilder();
        _setTransferableKeyListCommand.setRequestId(super.getRequestId());
        // copyFrom copies the array, so later edits to keyList by the caller leave the command
        // unchanged; the whole array becomes a single entry in the repeated field.
        _setTransferableKeyListCommand.addKeyList(ByteString.copyFrom(keyList));
    }

    @Override
    protected void CreateCommand() {
        _command = CommandProtocol.Command.newBuilder();
        _command.setRequestID(super.getRequestId());
        // Refreshed because the request id may only be assigned after the constructor ran.
        _setTransferableKeyListCommand.setRequestId(super.getRequestId());
        _command.setBridgeSetTransferableKeyListCommand(_setTransferableKeyListCommand.build());
        _command.setType(CommandProtocol.Command.Type.BRIDGE_SET_TRANSFERABLE_KEY_LIST);
    }
}
