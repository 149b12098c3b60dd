// Stand-in for the bridge server, another machine's program that cannot be had: it speaks the bridge
// client's frames on loopback and answers every command from its own state. It queues nothing to
// another site.
package standin;

import Quavora.NCache.Caching.UserBinaryObject;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.DataStructures.ReplicatorStatusInfo;
import Quavora.NCache.Common.DataStructures.StateTransferInfo;
import Quavora.NCache.Common.DataStructures.StateTransferStatus;
import Quavora.NCache.Common.Enum.BridgeReplicatorRole;

import com.google.protobuf.ByteString;
import com.quavora.ncache.common.protobuf.BridgeGetReplicatorStatusInfoResponseProtocol.BridgeGetReplicatorStatusInfoResponse;
import com.quavora.ncache.common.protobuf.BridgeGetStateTransferInfoResponseProtocol.BridgeGetStateTransferInfoResponse;
import com.quavora.ncache.common.protobuf.BridgeGetTransferableKeyListResponseProtocol.BridgeGetTransferableKeyListResponse;
import com.quavora.ncache.common.protobuf.BridgeInitResponseProtocol.BridgeInitResponse;
import com.quavora.ncache.common.protobuf.BridgeSyncTimeResponseProtocol.BridgeSyncTimeResponse;
import com.quavora.ncache.common.protobuf.CommandProtocol.Command;
import com.quavora.ncache.common.protobuf.NodeJoinedEventResponseProtocol.NodeJoinedEventResponse;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol.BridgeReplicatorStatusEventResponse;
import com.quavora.ncache.common.protobuf.ResponseProtocol.Response;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Usage: BridgeServerStandIn port bridge-id [clock-offset-ms] [heart-beat-ms]. Port 0 takes a free
 * port; the bound port is printed first. Commands on standard input: functional, queuefull,
 * stopped, role Active|Passive|Disconnected|Connected, joined ip port, fail TYPE|drop|off, list,
 * quit.
 */
public class BridgeServerStandIn
{
    private final int _requestedPort;
    private final String _bridgeId;
    private final long _clockOffset;
    private final long _heartBeatInterval;
    private ServerSocket _listener;
    private Thread _acceptThread;
    private Thread _heartBeatThread;
    private final List<Socket> _sockets = new CopyOnWriteArrayList<>();
    // Connections that passed BRIDGE_INIT: only these get events.
    private final List<Socket> _clients = new CopyOnWriteArrayList<>();
    private final Map<String, ReplicatorStatusInfo> _replicators = new LinkedHashMap<>();
    private final Map<Object, BridgeOperation> _operations = new LinkedHashMap<>();
    private final LinkedHashSet<Object> _keys = new LinkedHashSet<>();
    private final Map<Command.Type, Integer> _counts = new EnumMap<>(Command.Type.class);
    private StateTransferStatus _status = StateTransferStatus.NEEED_STATE_TRANSFER;
    private boolean _startReplication = true;
    private volatile String _failMode;

    public BridgeServerStandIn(int port, String bridgeId, long clockOffsetMs, long heartBeatMs)
    {
        _requestedPort = port;
        _bridgeId = bridgeId;
        _clockOffset = clockOffsetMs;
        _heartBeatInterval = heartBeatMs;
    }

    /**
     * Listens on loopback and returns the bound port.
     */
    public int Start() throws IOException
    {
        _listener = new ServerSocket(_requestedPort, 50, InetAddress.getLoopbackAddress());
        _acceptThread = Daemon(this::Accept, "BridgeServerStandIn.Accept");
        if (_heartBeatInterval > 0)
        {
            _heartBeatThread = Daemon(this::BeatHearts, "BridgeServerStandIn.HeartBeat");
        }
        return _listener.getLocalPort();
    }

    public void Stop() throws IOException, InterruptedException
    {
        _listener.close();
        // The port stays bound until the thread blocked in accept() has left it.
        _acceptThread.join();
        if (_heartBeatThread != null)
        {
            _heartBeatThread.interrupt();
        }
        for (Socket socket : _sockets)
        {
            socket.close();
        }
    }

    /**
     * Sends an event without payload (functional, queue full, stopped) to every client. Stopped
     * clears the start-replication flag of later handshakes, functional sets it again.
     */
    public void SendEvent(Response.Type type)
    {
        synchronized (this)
        {
            if (type == Response.Type.BRIDGE_STOPPED_EVENT || type == Response.Type.BRIDGE_FUNCTIONAL_EVENT)
            {
                _startReplication = type == Response.Type.BRIDGE_FUNCTIONAL_EVENT;
            }
        }
        Broadcast(Event(type));
    }

    /**
     * Gives every known cache the role and tells the clients.
     */
    public void SendRole(BridgeReplicatorRole role)
    {
        synchronized (this)
        {
            for (ReplicatorStatusInfo info : _replicators.values())
            {
                if (role == BridgeReplicatorRole.Active || role == BridgeReplicatorRole.Passive)
                {
                    info.setIsActive(role == BridgeReplicatorRole.Active);
                }
                else
                {
                    info.setIsConnected(role == BridgeReplicatorRole.Connected);
                }
            }
        }
        Broadcast(Event(Response.Type.BRIDGE_REPLICATOR_STATUS_EVENT).setBridgeReplicatorStatusEventResponse(
                BridgeReplicatorStatusEventResponse.newBuilder().setReplicatorEventType(role.getValue())));
    }

    public void SendNodeJoined(String ip, int port)
    {
        Broadcast(Event(Response.Type.NODE_JOINED_EVENT).setNodeJoined(
                NodeJoinedEventResponse.newBuilder().setServerIp(ip).setServerPort(Integer.toString(port))));
    }

    /**
     * null answers normally; an exception type name (CONFIGURATION, ...) answers every command but
     * BRIDGE_INIT with that exception; "drop" closes the connection on the next such command.
     */
    public void setFailMode(String mode)
    {
        _failMode = mode;
    }

    public synchronized int getCount(Command.Type type)
    {
        return _counts.getOrDefault(type, 0);
    }

    public synchronized Map<Object, BridgeOperation> getOperations()
    {
        return new LinkedHashMap<>(_operations);
    }

    public synchronized ArrayList<Object> getKeys()
    {
        return new ArrayList<>(_keys);
    }

    public synchronized StateTransferStatus getStatus()
    {
        return _status;
    }

    public synchronized void List(PrintStream out)
    {
        out.println("status: " + _status + ", start replication: " + _startReplication);
        out.println("keys not received: " + _keys);
        _replicators.forEach((cache, info) -> out.println("cache " + cache + ": active " + info.getIsActive() + ", connected " + info.getIsConnected()));
        out.println(_operations.size() + " operations:");
        _operations.forEach((key, op) -> out.println("  " + key + " " + op.getOpCode() + " " + Text(op)));
    }

    private static String Text(BridgeOperation op)
    {
        Object value = op.getEntry() != null ? op.getEntry().getValue() : null;
        if (value instanceof UserBinaryObject)
        {
            return new String((byte[]) ((UserBinaryObject) value).GetFullObject(), StandardCharsets.UTF_8);
        }
        return String.valueOf(value);
    }

    private void Accept()
    {
        try
        {
            while (true)
            {
                Socket socket = _listener.accept();
                _sockets.add(socket);
                Daemon(() -> Serve(socket), "BridgeServerStandIn.Client");
            }
        }
        catch (IOException e)
        {
            // closed by Stop
        }
    }

    private void BeatHearts()
    {
        try
        {
            while (true)
            {
                Thread.sleep(_heartBeatInterval);
                Broadcast(Event(Response.Type.HEART_BEAT));
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Reads frames: 20 bytes ignored, a 10-byte decimal length, then the Command.
     */
    private void Serve(Socket socket)
    {
        try
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[30];
            while (true)
            {
                in.readFully(header);
                byte[] body = new byte[Integer.parseInt(new String(header, 20, 10, StandardCharsets.UTF_8).trim())];
                in.readFully(body);
                Handle(socket, Command.parseFrom(body));
            }
        }
        catch (Exception e)
        {
            // the client went away, or Stop closed the socket
        }
        finally
        {
            _clients.remove(socket);
            _sockets.remove(socket);
            Close(socket);
        }
    }

    private void Handle(Socket socket, Command command) throws Exception
    {
        Command.Type type = command.getType();
        Response.Builder response = Response.newBuilder().setRequestId(command.getRequestID())
                .setResponseType(type == Command.Type.BRIDGE_HEART_BEAT_RECEIVED ? Response.Type.BRIDGE_HEART_BEAT_RECEIVED_RESPONSE : Response.Type.valueOf(type.name()));
        String failMode = _failMode;
        boolean clearEnqueued = false;
        synchronized (this)
        {
            _counts.merge(type, 1, Integer::sum);
            if (type == Command.Type.BRIDGE_INIT)
            {
                if (!_bridgeId.equals(command.getBridgeInitCommand().getBridgeId()))
                {
                    Send(socket, Failure(response, "CONFIGURATION", "No bridge with id '" + command.getBridgeInitCommand().getBridgeId() + "'"));
                    return;
                }
                StatusOf(command.getBridgeInitCommand().getCacheId());
                Send(socket, response.setBridgeInitResponse(BridgeInitResponse.newBuilder().setStartReplication(_startReplication)));
                _clients.add(socket);
                return;
            }
            if ("drop".equals(failMode))
            {
                _failMode = null;
                Close(socket);
                return;
            }
            if (failMode != null)
            {
                Send(socket, Failure(response, failMode, "Bridge stand-in fails with " + failMode));
                return;
            }
            switch (type)
            {
                case BRIDGE_HYBRID_BULK:
                    for (ByteString bytes : command.getBridgeHybridBulkCommand().getOperationList())
                    {
                        for (Object item : (Object[]) CompactBinaryFormatter.fromByteBuffer(bytes.toByteArray(), ""))
                        {
                            BridgeOperation operation = (BridgeOperation) item;
                            if (operation.getOpCode() == BridgeOpCodes.Clear)
                            {
                                _operations.clear();
                                clearEnqueued = true;
                            }
                            else
                            {
                                _operations.put(operation.getKey(), operation);
                                _keys.remove(operation.getKey());
                            }
                        }
                    }
                    break;
                case BRIDGE_GET_STATE_TRANSFER_INFO:
                    response.setBridgeGetStateTransferInfoResponse(BridgeGetStateTransferInfoResponse.newBuilder()
                            .setSerializedInfo(Serialize(new StateTransferInfo(_status, new ArrayList<>(_keys)))));
                    break;
                case BRIDGE_GET_TRANSFERABLE_KEY_LIST:
                    response.setBridgeGetTransferableKeyListResponse(BridgeGetTransferableKeyListResponse.newBuilder()
                            .setSerializedInfo(Serialize(new ArrayList<>(_keys))));
                    break;
                case BRIDGE_SET_TRANSFERABLE_KEY_LIST:
                    for (ByteString bytes : command.getBridgeSetTransferableKeyListCommand().getKeyListList())
                    {
                        _keys.addAll((ArrayList) CompactBinaryFormatter.fromByteBuffer(bytes.toByteArray(), ""));
                    }
                    _status = StateTransferStatus.UNDER_STATE_TRANSFER;
                    break;
                case BRIDGE_SIGNAL_END_OF_STATE_TRANSFER:
                    _status = StateTransferStatus.STATE_TRANSFER_COMPLETED;
                    break;
                case BRIDGE_SYNC_TIME:
                    response.setBridgeSyncTimeResponse(BridgeSyncTimeResponse.newBuilder()
                            .setSerializedInfo(Serialize((double) (System.currentTimeMillis() + _clockOffset))));
                    break;
                case BRIDGE_GET_REPLICATOR_STATUS_INFO:
                    response.setBridgeGetReplicatorStatusInfoResponse(BridgeGetReplicatorStatusInfoResponse.newBuilder()
                            .setSerializedInfo(Serialize(StatusOf(command.getBridgeGetReplicatorStatusInfoCommand().getCacheId()))));
                    break;
                default:
                    break;
            }
        }
        Send(socket, response);
        if (type == Command.Type.BRIDGE_REQUEST_STATE_TRANSFER)
        {
            Send(socket, Event(Response.Type.BRIDGE_START_STATE_TRANSFER_EVENT));
        }
        if (clearEnqueued)
        {
            Broadcast(Event(Response.Type.BRIDGE_CLEAROPERATION_ENQUEUED));
        }
    }

    private ReplicatorStatusInfo StatusOf(String cacheId)
    {
        return _replicators.computeIfAbsent(cacheId, id ->
        {
            ReplicatorStatusInfo info = new ReplicatorStatusInfo();
            info.setIsActive(true);
            info.setIsConnected(true);
            return info;
        });
    }

    private static Response.Builder Failure(Response.Builder response, String type, String message)
    {
        return response.setResponseType(Response.Type.EXCEPTION).setException(ResponseProtocol.Exception.newBuilder()
                .setType(ResponseProtocol.Exception.Type.valueOf(type)).setException(message));
    }

    // Events match no request: the client's request ids start at 0.
    private static Response.Builder Event(Response.Type type)
    {
        return Response.newBuilder().setResponseType(type).setRequestId(-1);
    }

    private static ByteString Serialize(Object graph) throws IOException
    {
        return ByteString.copyFrom(CompactBinaryFormatter.toByteBuffer(graph, ""));
    }

    private void Broadcast(Response.Builder response)
    {
        for (Socket socket : _clients)
        {
            Send(socket, response);
        }
    }

    /**
     * Writes a 10-byte decimal length, then the Response.
     */
    private static void Send(Socket socket, Response.Builder response)
    {
        byte[] body = response.build().toByteArray();
        synchronized (socket)
        {
            try
            {
                OutputStream out = socket.getOutputStream();
                out.write(String.format("%-10d", body.length).getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.flush();
            }
            catch (IOException e)
            {
                Close(socket);
            }
        }
    }

    private static void Close(Socket socket)
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    private static Thread Daemon(Runnable body, String name)
    {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public static void main(String[] args) throws Exception
    {
        BridgeServerStandIn bridge = new BridgeServerStandIn(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? Long.parseLong(args[2]) : 0, args.length > 3 ? Long.parseLong(args[3]) : 10000);
        System.out.println(bridge.Start());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        Map<String, Response.Type> events = new HashMap<>();
        events.put("functional", Response.Type.BRIDGE_FUNCTIONAL_EVENT);
        events.put("queuefull", Response.Type.QUEUE_FULL_EVENT);
        events.put("stopped", Response.Type.BRIDGE_STOPPED_EVENT);
        String line;
        while ((line = in.readLine()) != null)
        {
            String[] words = line.trim().split("\\s+");
            try
            {
                if (events.containsKey(words[0]))
                {
                    bridge.SendEvent(events.get(words[0]));
                }
                else if (words[0].equals("role"))
                {
                    bridge.SendRole(BridgeReplicatorRole.valueOf(words[1]));
                }
                else if (words[0].equals("joined"))
                {
                    bridge.SendNodeJoined(words[1], Integer.parseInt(words[2]));
                }
                else if (words[0].equals("fail"))
                {
                    bridge.setFailMode(words[1].equals("off") ? null : words[1].equals("drop") ? "drop" : ResponseProtocol.Exception.Type.valueOf(words[1].toUpperCase()).name());
                }
                else if (words[0].equals("list"))
                {
                    bridge.List(System.out);
                }
                else if (words[0].equals("quit"))
                {
                    bridge.Stop();
                    return;
                }
                else if (!words[0].isEmpty())
                {
                    System.out.println("commands: functional, queuefull, stopped, role <name>, joined <ip> <port>, fail <type|drop|off>, list, quit");
                }
            }
            catch (Exception e)
            {
                System.out.println("error: " + e);
            }
        }
        // Without standard input it serves until the process ends.
        Thread.currentThread().join();
    }
}
