/*
 * Packs one opaque operation byte array into a BRIDGE_HYBRID_BULK command for the bridge.
 * CreateCommand sets the request id and nests the message when the base ToByte first runs.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.BridgeHybridBulkCommandProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.google.protobuf.ByteString;

public class HybridBulkCommand extends CommandBase
{

    private BridgeHybridBulkCommandProtocol.BridgeHybridBulkCommand.Builder _bridgeHybridBulkCommand;

    public HybridBulkCommand(byte[] operation)
    {
        super();
        name = "HYBRIDBULKTOBRIDGE ";
        _bridgeHybridBulkCommand= BridgeHybridBulkCommandProtocol.BridgeHybridBulkCommand.newBuilder();
        _bridgeHybridBulkCommand.setRequestId(super.getRequestId());
        // ByteString.copyFrom copies the array, so later edits to operation do not change the
        // command. Each instance carries exactly one operation.
        _bridgeHybridBulkCommand.addOperation(ByteString.copyFrom(operation));
    }

    @Override
    protected void CreateCommand()
    {
        _command = CommandProtocol.Command.newBuilder();

        _command.setRequestID(super.getRequestId());

        _bridgeHybridBulkCommand.setRequestId(super.getRequestId());

        _command.setBridgeHybridBulkCommand(_bridgeHybridBulkCommand.build());

        _command.setType(CommandProtocol.Command.Type.BRIDGE_HYBRID_BULK);
    }
}
