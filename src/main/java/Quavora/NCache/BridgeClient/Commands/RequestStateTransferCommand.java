/*
 * Builds a request asking for state transfer; it carries no data of its own beyond the request id,
 * which CreateCommand copies into both the inner message and the BRIDGE_REQUEST_STATE_TRANSFER
 * envelope.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.RequestStateTransferCommandProtocol;

public class RequestStateTransferCommand extends CommandBase {

    private RequestStateTransferCommandProtocol.RequestStateTransferCommand.Builder _requestStateTransferCommand;

    public RequestStateTransferCommand() {
        super();
        name = "REQUESTFORSTATETRANSFER";
        _requestStateTransferCommand = RequestStateTransferCommandProtocol.RequestStateTransferCommand.newBuilder();
        _requestStateTransferCommand.setRequestId(super.getRequestId());
    }

    @Override
    protected void CreateCommand() {
        _command = CommandProtocol.Command.newBuilder();
        _command.setRequestID(super.getRequestId());
        // The request id is set after construction, so the inner copy is refreshed here.
        _requestStateTransferCommand.setRequestId(super.getRequestId());
        // build() takes a snapshot of the builder, so a change made to it after this call does not
        // reach the envelope.
        _command.setBridgeRequestStateTransferCommand(_requestStateTransferCommand.build());
        _command.setType(CommandProtocol.Command.Type.BRIDGE_REQUEST_STATE_TRANSFER);
    }
}
