/*
 * Builds the signal that state transfer has ended: a message holding only a request id, placed by
 * CreateCommand into a BRIDGE_SIGNAL_END_OF_STATE_TRANSFER envelope.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.SignlEndOfStateTransferCommandProtocol;

public class SignlEndOfStateTransferCommand extends CommandBase {

    private SignlEndOfStateTransferCommandProtocol.SignlEndOfStateTransferCommand.Builder _signalEndOfStateTransferCommand;

    public SignlEndOfStateTransferCommand() {
        super();
        this.name = "SIGNALENDOFSTATETRANSFER";
        _signalEndOfStateTransferCommand = SignlEndOfStateTransferCommandProtocol.SignlEndOfStateTransferCommand.newBuilder();
        // This early value is provisional; CreateCommand overwrites it with the request id current
        // at that time.
        _signalEndOfStateTransferCommand.setRequestId(super.getRequestId());   
    }

    @Override
    protected void CreateCommand() {
        _command = CommandProtocol.Command.newBuilder();
        _command.setRequestID(super.getRequestId());
        // The request id is set after construction, so the inner copy is refreshed here.
        _signalEndOfStateTransferCommand.setRequestId(super.getRequestId());
        // The inner message is rebuilt on every CreateCommand call, so repeated calls keep the ids
        // in both places matching.
        _command.setBridgeSignlEndOfStateTransferCommand(_signalEndOfStateTransferCommand.build());
        _command.setType(CommandProtocol.Command.Type.BRIDGE_SIGNAL_END_OF_STATE_TRANSFER);
    }

}
