/*
 * Wraps a heartbeat-received notice as a protobuf command. The constructor prepares the nested
 * message. CreateCommand, run through the base class's ToByte, nests that message in a
 * BRIDGE_HEART_BEAT_RECEIVED command carrying the current request id.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.BridgeHeartBeatReceivedProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;

public class BridgeHeartBeatReceivedCommand extends CommandBase {

    private BridgeHeartBeatReceivedProtocol.BridgeHeartBeatReceivedCommand.Builder _bridgeHeartBeatReceivedCommand;

    public BridgeHeartBeatReceivedCommand() {
        super();
        name = "HEARTBEATRECEIVED";
        // The builder is kept in a field so CreateCommand can build from it later; the id set here
        // is the base default of -1.
        _bridgeHeartBeatReceivedCommand = BridgeHeartBeatReceivedProtocol.BridgeHeartBeatReceivedCommand.newBuilder();
        _bridgeHeartBeatReceivedCommand.setRequestId(super.getRequestId());
    }

    @Override
    protected void CreateCommand() {

        _command = CommandProtocol.Command.newBuilder();

        _command.setRequestID(super.getRequestId());

        // The request id is set after construction, so the inner copy is refreshed here.
        _bridgeHeartBeatReceivedCommand.setRequestId(super.getRequestId());

        _command.setBridgeHeartBeatReceivedCommand(_bridgeHeartBeatReceivedCommand.build());

        _command.setType(CommandProtocol.Command.Type.BRIDGE_HEART_BEAT_RECEIVED);
    }
}
