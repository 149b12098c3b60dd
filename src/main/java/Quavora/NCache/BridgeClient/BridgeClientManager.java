/*
 * Client side of the bridge link: it builds a unique client id, reads the bridge settings and
 * drives a BridgeBroker that carries every command to the bridge server. Initialize fills the id,
 * port, server list and IP mapping from a property map. Start passes those settings to the broker,
 * while Restart and dispose both go through Stop, which ends the broker services and the heartbeat
 * sender thread. Each request method follows one pattern: build a command, send it through the
 * broker, parse its response and, where a value is expected, deserialize a byte buffer with
 * CompactBinaryFormatter. Broker notifications come in through IBridgeEventListener and are raised
 * again as NEvents for registered listeners, while heartbeats are queued and acknowledged from a
 * background thread.
 */
package Quavora.NCache.BridgeClient;

import Quavora.NCache.BridgeClient.Commands.BridgeHeartBeatReceivedCommand;
import Quavora.NCache.BridgeClient.Commands.BridgeSyncTimeCommand;
import Quavora.NCache.BridgeClient.Commands.CommandResponse;
import Quavora.NCache.BridgeClient.Commands.GetReplicatorStatusInfoCommand;
import Quavora.NCache.BridgeClient.Commands.GetStateTranferInfoCommand;
import Quavora.NCache.BridgeClient.Commands.GetTransferableKeyListCommand;
import Quavora.NCache.BridgeClient.Commands.HybridBulkCommand;
import Quavora.NCache.BridgeClient.Commands.RequestStateTransferCommand;
import Quavora.NCache.BridgeClient.Commands.SetTranferableKeysListCommand;
import Quavora.NCache.BridgeClient.Commands.SignlEndOfStateTransferCommand;
import Quavora.NCache.BridgeClient.Communication.BridgeBroker;
import Quavora.NCache.BridgeClient.Communication.IBridgeEventListener;
import Quavora.NCache.BridgeClient.Configuration.SocketServerConfig;
import Quavora.NCache.Common.DataStructures.Queue;
import Quavora.NCache.Common.DataStructures.ReplicatorStatusInfo;
import Quavora.NCache.Common.DataStructures.StateTransferInfo;
import Quavora.NCache.Common.Enum.BridgeReplicatorRole;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Event.NEventEnd;
import Quavora.NCache.Common.Event.NEventStart;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Config.ServerMapping;

import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class BridgeClientManager implements IBridgeEventListener, IChannel
{

    /**
     * Taken from the "id" property; it stays null when that entry is missing or is not a String.
     */
    private String _bridgeId;
    /**
     * Holds one or two addresses taken from the comma-separated "servers" property, and stays null
     * until Initialize finds at least one.
     */
    private String[] _servers;
    /**
     * Keeps the default unless Initialize finds a non-empty String "port" entry that parses as an
     * int.
     */
    private int _port = SocketServerConfig.DEFAULT_PORT;
    /**
     * Built once in the constructor and handed to the broker, so it stays the same across Restart.
     */
    private String _clientId;
    private BridgeBroker _broker;
    private ILogger _ncacheLog;
    private ServerMapping _serverMapping;
    /**
     * Set only by Start from the broker's connection state at that moment, and cleared by Stop; it
     * is not updated when the connection changes later.
     */
    private boolean _isStarted;

    private String _srcCacheUniqueID;
    /**
     * Sent with GetReplicatorStatusInfo, so it must be set before that method is called.
     */
    private String _cacheID;

    private ILogger getNCacheLog()
    {
        return _ncacheLog;
    }

    public final String getCacheID()
    {
        return _cacheID;
    }

    public final void setCacheID(String value)
    {
        _cacheID = value;
    }

    public final String getSrcCacheUniqueID()
    {
        return _srcCacheUniqueID;
    }

    public final void setSrcCacheUniqueID(String value)
    {
        _srcCacheUniqueID = value;
    }

    /**
     * Delegates to the broker and answers false when there is no broker.
     */
    public final boolean getIsReplicateToBridge()
    {
        if (_broker != null)
        {
            return _broker.getIsReplicateToBridge();
        }
        return false;
    }
    
    public ServerMapping getServerMapping()
    {
      return this._serverMapping;
    }

    public void setServerMapping(ServerMapping serverMapping)
    {
      this._serverMapping = serverMapping;
    }

    /**
     * Each event is created in the constructor, fired by the matching IBridgeEventListener
     * callback further down, and reached by listeners through the add/remove pairs.
     */
    private NEvent _bridgeFunctionalEvent;
    private NEvent _queueFullEvent;
    private NEvent _startStateTransferEvent;
    private NEvent _bridgeStoppedEvent;
    private NEvent _bridgeClearOperationEnqueued;
    private NEvent _replicatorStatusEvent;

    /**
     * The broker is created before _ncacheLog is assigned, so it gets the logger parameter
     * directly; both callbacks go to the broker unchanged.
     */
    public BridgeClientManager(ILogger NCacheLog, NEvent replicatorInitializedCallback, NEvent reconnectedWithBridge)
    {
        try
        {
            // The id joins a random UUID, the local host name and the runtime name with ':'. If
            // the host lookup throws, the host name is left empty.
            _clientId = UUID.randomUUID().toString() + ":" + InetAddress.getLocalHost().getHostName().toString() + ":" + ManagementFactory.getRuntimeMXBean().getName().toString();
        }
        catch (Exception e)
        {
            // The logger may be null, in which case the failure is not logged and the fallback id
            // is still built.
            if (NCacheLog != null && NCacheLog.getIsErrorEnabled())
            {
                NCacheLog.Error("BridgeClientManager", "Error: " + e.toString());
            }
            _clientId = UUID.randomUUID().toString() + "::" + ManagementFactory.getRuntimeMXBean().getName();
        }
        _broker = new BridgeBroker(NCacheLog, _clientId, this, replicatorInitializedCallback, reconnectedWithBridge);
        _ncacheLog = NCacheLog;
        _bridgeFunctionalEvent = new NEvent("BridgeClientManager.BridgeFunctional", _ncacheLog);
        _queueFullEvent = new NEvent("BridgeClientManager.QueueFull", _ncacheLog);
        _startStateTransferEvent = new NEvent("BridgeClientManager.StartStateTransfer", _ncacheLog);
        _bridgeStoppedEvent = new NEvent("BridgeClientManager.BridgeStopped", _ncacheLog);
        _bridgeClearOperationEnqueued = new NEvent("BridgeClientManager.BridgeClearOperation", _ncacheLog);
        _replicatorStatusEvent = new NEvent("BridgeClientManager.ReplicatorStatusEvent", _ncacheLog);
    }

    /**
     * A start and an end handler are registered together, but removal is keyed on the start
     * handler only; the same pattern holds for every event below.
     */
    public void addBridgeFunctionalListner(NEventStart start, NEventEnd end)
    {
        _bridgeFunctionalEvent.addNEventListners(start, end);
    }

    public void removeBridgeFunctionalListner(NEventStart start)
    {
        _bridgeFunctionalEvent.removeNEventListners(start);
    }

    public void addQueueFullListner(NEventStart start, NEventEnd end)
    {
        _queueFullEvent.addNEventListners(start, end);
    }

    public void removeQueueFullListner(NEventStart start)
    {
        _queueFullEvent.removeNEventListners(start);
    }

    public void addStartStateTransferListner(NEventStart start, NEventEnd end)
    {
        _startStateTransferEvent.addNEventListners(start, end);
    }

    public void removeStartStateTransferListner(NEventStart start)
    {
        _startStateTransferEvent.removeNEventListners(start);
    }

    public void addBridgeStoppedListner(NEventStart start, NEventEnd end)
    {
        _bridgeStoppedEvent.addNEventListners(start, end);
    }

    public void removeBridgeStoppedListner(NEventStart start)
    {
        _bridgeStoppedEvent.removeNEventListners(start);

    }

    public void addBridgeClearOperationEnqueuedListner(NEventStart start, NEventEnd end)
    {
        _bridgeClearOperationEnqueued.addNEventListners(start, end);
    }

    public void removeBridgeClearOperationEnqueuedListner(NEventStart start)
    {
        _bridgeClearOperationEnqueued.removeNEventListners(start);
    }

    public void addreplicatorStatusListner(NEventStart start, NEventEnd end)
    {
        _replicatorStatusEvent.addNEventListners(start, end);
    }

    public void removereplicatorStatusListnerListner(NEventStart start)
    {
        _replicatorStatusEvent.removeNEventListners(start);
    }

    public final boolean getIsStarted()
    {
        return _isStarted;
    }

    /**
     * With a null map it returns without changes and leaves _servers null. Non-String values for
     * "id", "port" or "servers" are treated as missing. It throws when the port does not parse or
     * when no server ends up in the list.
     */
    public final void Initialize(HashMap properties)  throws Exception
    {
        try
        {
            if (properties != null)
            {
                _bridgeId = properties.get("id") instanceof String ? (String) properties.get("id") : null;
                if (properties.get("server-ip-mapping") != null)
                {
                    // The "server-ip-mapping" entry is cast to HashMap, so any other non-null type
                    // throws ClassCastException, which is rethrown to the caller.
                    this.setServerMapping(new ServerMapping((HashMap) properties.get("server-ip-mapping")));
                }

                String port = properties.get("port") instanceof String ? (String) properties.get("port") : null;
                if (port != null && !port.equals(""))
                {
                    try
                    {
                        // A parse failure is replaced by an Exception carrying only the message,
                        // so the original NumberFormatException is not kept.
                        _port = Integer.parseInt(port);
                    }
                    catch (Exception e)
                    {
                        throw new Exception("Invalid bridge server port specified");
                    }
                }
                String servers = properties.get("servers") instanceof String ? (String) properties.get("servers") : null;
                if (servers != null && !servers.equals(""))
                {
                    // A limit of -1 keeps trailing empty strings, so the entry count matches the
                    // number of commas plus one.
                    String[] splitList = servers.split("[,]", -1);
                    if (splitList != null)
                    {
                        // Only the first two entries are kept: "a,b,c" gives ["a","b"], and "a"
                        // gives ["a"].
                        int serversCount = splitList.length >= 2 ? 2 : 1;
                        _servers = new String[serversCount];
                        for (int i = 0; i < serversCount; i++)
                        {
                            _servers[i] = splitList[i];
                        }
                    }
                }
                // This check runs only when a map was given, so a null map raises no error here.
                if (_servers == null || _servers.length == 0)
                {
                    throw new Exception("No bridge server node specified");
                }
            }
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Depends on Initialize having set the bridge id, servers and port; without it the broker
     * receives null servers.
     */
    public final void Start() throws Exception
    {
        try
        {
            _broker.StartServices(_bridgeId, _servers, _port, this.getServerMapping());
            // Reports whether the broker connected during StartServices, not merely that the call
            // returned.
            _isStarted = _broker.getIsConnected();
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Shared by Restart and dispose; the flag is cleared first, so getIsStarted reports false
     * while the broker shuts down.
     */
    private void Stop() throws Exception
    {
        try
        {
            _isStarted = false;
            _broker.StopServices();
            // Under the lock that OnHeartBeatReceived takes, so a heartbeat arriving now cannot
            // start a sender that this then ends.
            synchronized (_heartBeatQueue)
            {
                if (_heartBeatThread != null && _heartBeatThread.isAlive())
                {
                    // The interrupt ends the sender loop through its InterruptedException catch,
                    // and clearing the reference lets the next heartbeat start a fresh sender.
                    _heartBeatThread.interrupt();
                    _heartBeatThread = null;
                    _heartBeatThreadAlive = false;
                }
            }
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Reuses the settings from the last Initialize; a failure in Stop skips Start and propagates.
     */
    public final void Restart() throws Exception
    {
        try
        {
            Stop();
            Start();
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    public final boolean getIsConnected()
    {
        return _broker.getIsConnected();
    }

    /**
     * Returns at once and reconnects on a new thread. The array entries are sleep times in
     * milliseconds between attempts, and any exception on that thread is swallowed.
     */
    public final void EstablishConnection(int[] retryCount, ConnectionEstablishedCallback callback)
    {
        Object[] args =
        {
            retryCount, callback
        };

        Thread reconnectBridge = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    ReconnectWithBridgeServer(args);
                }
                catch (Exception e)
                {
                }
            }
        });
        // A daemon thread, so an endless retry loop does not keep the JVM alive.
        reconnectBridge.setDaemon(true);
        reconnectBridge.start();
    }

    /**
     * Synchronous variant: it leaves server selection and waiting to the broker's TryNextServer.
     */
    public void EstablishConnection(boolean waitForConnection) throws OperationFailedException
    {
      _broker.TryNextServer(waitForConnection);
    }

    /**
     * Expects an Object[] holding the int[] of intervals followed by the callback, as packed by
     * EstablishConnection.
     */
    private void ReconnectWithBridgeServer(Object info) throws Exception
    {
        Object[] parameters = (Object[]) (info instanceof Object[] ? info : null);
        int[] retryInterval = (int[]) parameters[0];
        ConnectionEstablishedCallback callback = (ConnectionEstablishedCallback) parameters[1];

        boolean connected = false;
        int retryCount = 0;
        // Keep retrying, cycling through the given retry intervals, until connected.
        do
        {
            connected = _broker.Connect();
            if (!connected)
            {
                try
                {
                    // With intervals {1000, 5000}, failed attempts sleep 1000, 5000, 1000, 5000 ms
                    // and so on until Connect succeeds.
                    if (retryCount >= retryInterval.length)
                    {
                        retryCount = 0;
                    }
                    // An interrupted sleep is swallowed by the catch, so retrying goes on.
                    Thread.sleep(retryInterval[retryCount]);
                    retryCount++;
                }
                catch (Exception e)
                {
                }
            }
        }
        while (!connected);
        // Runs on the reconnect thread, and only after Connect has returned true.
        callback.invoke();
    }

    /**
     * Returns null when the response value is not a byte array or does not deserialize to a
     * StateTransferInfo.
     */
    public final StateTransferInfo GetStateTansferInfo() throws ConnectionLostException, OperationFailedException, Exception
    {
        StateTransferInfo info = null;
        GetStateTranferInfoCommand command = new GetStateTranferInfoCommand();
        _broker.SendCommand(command);
        CommandResponse resp = command.getResponse();
        resp.ParseResponse();
        Object value = resp.getValue();
        byte[] buffer = value instanceof byte[] ? (byte[]) value : null;
        if (buffer != null)
        {
            Object deserialized = CompactBinaryFormatter.fromByteBuffer(buffer, null);
            info = deserialized instanceof StateTransferInfo ? (StateTransferInfo) deserialized : null;
        }
        return info;
    }

    public final ReplicatorStatusInfo GetReplicatorStatusInfo()  throws Exception
    {
        ReplicatorStatusInfo info = null;

        // Carries the cache id, so setCacheID must be called first; a null id is sent as is.
        GetReplicatorStatusInfoCommand command = new GetReplicatorStatusInfoCommand(this.getCacheID());

        _broker.SendCommand(command);
        CommandResponse resp = command.getResponse();
        resp.ParseResponse();

        byte[] buffer = resp.getValue() instanceof byte[] ? (byte[]) resp.getValue() : null;
        if (buffer != null)
        {
            Object deserialized = CompactBinaryFormatter.fromByteBuffer(buffer, null);
            info = deserialized instanceof ReplicatorStatusInfo ? (ReplicatorStatusInfo) deserialized : null;
        }
        return info;
    }

    /**
     * Only the response parse is needed here, since no value is returned.
     */
    public final void RequestForStateTranfer() throws Exception
    {
        RequestStateTransferCommand command = new RequestStateTransferCommand();
        _broker.SendCommand(command);
        CommandResponse resp = command.getResponse();
        resp.ParseResponse();
    }

    public final void SignalEndOfStateTransfer() throws ConnectionLostException, OperationFailedException, Exception
    {
        SignlEndOfStateTransferCommand command = new SignlEndOfStateTransferCommand();
        _broker.SendCommand(command);
        CommandResponse resp = command.getResponse();
        resp.ParseResponse();
    }

    /**
     * Returns null when there is no byte array or it does not hold an ArrayList.
     */
    public final ArrayList GetTansferableKeyList() throws ConnectionLostException, OperationFailedException, Exception
    {
        ArrayList keyList = null;
        GetTransferableKeyListCommand command = new GetTransferableKeyListCommand();
        _broker.SendCommand(command);
        CommandResponse resp = command.getResponse();
        resp.ParseResponse();
        Object value = resp.getValue();
        byte[] buffer = value instanceof byte[] ? (byte[]) value : null;
        if (buffer != null)
        {
            Object deserialized = CompactBinaryFormatter.fromByteBuffer(buffer, null);
            keyList = deserialized instanceof ArrayList ? (ArrayList) deserialized : null;
        }
        return keyList;
    }

    public final void SendTansferableKeyList(ArrayList keyList) throws ConnectionLostException, OperationFailedException, Exception
    {
        // A null list sends nothing and returns normally.
        if (keyList!= null)
        {
            byte[] binKeyList = CompactBinaryFormatter.toByteBuffer(keyList,"");
            SetTranferableKeysListCommand command = new SetTranferableKeysListCommand(binKeyList);
            _broker.SendCommand(command);
            CommandResponse resp = command.getResponse();
            resp.ParseResponse();
        }
    }

    /**
     * A null array throws IllegalArgumentException; an empty array returns null without contacting
     * the bridge.
     */
    public final HashMap HybridBulk(Object[] operations) throws IOException, OperationFailedException, Exception
    {
        if (operations == null)
        {
            throw new IllegalArgumentException("operations");
        }
        if(operations.length > 0)
        {
            byte[] binOperations = CompactBinaryFormatter.toByteBuffer(operations,"");
            HybridBulkCommand hybBulkCmd = new HybridBulkCommand(binOperations);
            _broker.SendCommand(hybBulkCmd);
            CommandResponse resp = hybBulkCmd.getResponse();
            resp.ParseResponse();
            // The result comes from the response's key-value map rather than from its byte value.
            return resp.getKeyValueDic();
        }
        return null;
    }

    /**
     * Returns 0 when the response holds no byte array. Otherwise the deserialized value is cast to
     * Double, so any other type throws ClassCastException.
     */
    public final double GetBridgeTime() throws OperationFailedException, Exception
    {
        double serverTicks = 0;
        BridgeSyncTimeCommand command = new BridgeSyncTimeCommand();
        _broker.SendCommand(command);
        CommandResponse resp = command.getResponse();
        resp.ParseResponse();
        Object value = resp.getValue();
        byte[] buffer = value instanceof byte[] ? (byte[]) value : null;
        if (buffer != null)
        {
            serverTicks = (Double) CompactBinaryFormatter.fromByteBuffer(buffer, null);
        }
        return serverTicks;
    }


    /**
     * Shared between OnHeartBeatReceived and the sender thread; the queue also serves as the lock
     * that guards thread creation and Stop.
     */
    Thread _heartBeatThread;
    /**
     * Re-set to true each time a sender starts, so a sender started after Stop loops again.
     */
    boolean _heartBeatThreadAlive = true;
    Queue _heartBeatQueue = new Queue();

    /**
     * The first heartbeat, and the first one after Stop, starts the sender; later ones are only
     * queued for it.
     */
    @Override
    public final void OnHeartBeatReceived()
    {
        // Taken before the lock, so time spent waiting for the lock is not added to the recorded
        // time.
        java.util.Date receivedTime = new java.util.Date();
        synchronized (_heartBeatQueue)
        {
            if (_heartBeatThread == null)
            {
                _heartBeatThread = new Thread(new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            SendHeartBeatreceivedCommand();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }));
                _heartBeatThread.setDaemon(true);
                _heartBeatThread.setName("BridgeClient.SendHeartBeatreceivedCommand()");
                _heartBeatThread.start();
                _heartBeatThreadAlive = true;
            }
            // Enqueued under the same lock that guards thread creation, so the beat reaches the
            // queue the new sender reads.
            _heartBeatQueue.add(receivedTime);
        }
    }

    /**
     * Loops until interrupted or the alive flag is cleared. An InterruptedException ends the loop.
     * Any other exception is logged and the loop goes on with the next queued beat.
     */
    private void SendHeartBeatreceivedCommand() throws Exception
    {
        try
        {
            java.util.Date heartBeatSendTime = null;
            while (_heartBeatThreadAlive)
            {
                try
                {
                    java.util.Date heartBeatTime = (java.util.Date) _heartBeatQueue.remove();

                    // Answer at most one heart beat every 30 seconds.
                    if (heartBeatSendTime != null)
                {
                    long interval = (new java.util.Date().getTime()) - (heartBeatSendTime.getTime());
                    // After a send at t=0, beats dequeued at 10 s and 25 s are dropped rather than
                    // delayed, and one dequeued at 31 s is sent; a zero or negative interval also
                    // sends.
                    if (interval > 0 && interval < (30 * 1000))
                    {
                        continue;
                    }
                }
                    BridgeHeartBeatReceivedCommand command = new BridgeHeartBeatReceivedCommand();
                    _broker.SendCommand(command);
                    CommandResponse resp = command.getResponse();
                    resp.ParseResponse();
                    // Stamped only after the response parses, so a failed send leaves the old time
                    // and the next beat tries again.
                    heartBeatSendTime = new java.util.Date();
                    if (_ncacheLog != null && _ncacheLog.getIsInfoEnabled())
                {
                    _ncacheLog.Info("BridgeClientManager.SendHeartbeat", "sending heart beat response to bridge");
                }
                }
                catch (java.lang.InterruptedException ex)
                {
                    break;
                }
                catch (Exception e)
            {
                if (_ncacheLog != null && _ncacheLog.getIsErrorEnabled())
                {
                    _ncacheLog.Error("BridgeClientManager.SendHeartbeat", e.toString());
                }
            }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Performs the same shutdown as Stop, ending broker services and the heartbeat sender.
     */
    public final void dispose() throws Exception
    {
        Stop();
    }

    /**
     * Fires with no arguments; if firing throws, it calls the matching remove with null instead of
     * passing the exception to the broker.
     */
    @Override
    public final void OnQueueFull()
    {
        if (_queueFullEvent != null)
        {
            try
            {
                _queueFullEvent.fireEvents(true, null);
            }
            catch (Exception e)
            {
                removeQueueFullListner(null);
            }
        }
    }

    @Override
    public final void OnStartStateTransfer()
    {
        if (_startStateTransferEvent != null)
        {
            try
            {
                _startStateTransferEvent.fireEvents(true, null);
            }
            catch (Exception e)
            {
                removeStartStateTransferListner(null);
            }
        }
    }

    @Override
    public final void OnBridgeFunctional()
    {
        if (_bridgeFunctionalEvent != null)
        {
            try
            {
                _bridgeFunctionalEvent.fireEvents(true, null);
            }
            catch (Exception e)
            {
                removeBridgeFunctionalListner(null);
            }
        }
    }

    @Override
    public final void OnBridgeStopped()
    {
        if (_bridgeStoppedEvent != null)
        {
            try
            {
                _bridgeStoppedEvent.fireEvents(true, null);
            }
            catch (Exception e)
            {
                removeBridgeStoppedListner(null);
            }
        }
    }

    @Override
    public final void BridgeOnClearOperationEnqueued()
    {
        if (_bridgeClearOperationEnqueued != null)
        {
            try
            {
                _bridgeClearOperationEnqueued.fireEvents(true, null);
            }
            catch (Exception e)
            {
                removeBridgeClearOperationEnqueuedListner(null);
            }
        }
    }

    /**
     * The replicator role is passed as the only event argument.
     */
    @Override
    public final void OnGetReplicatorStatus(BridgeReplicatorRole replicatorEventType)
    {
        if (_replicatorStatusEvent != null)
        {
            try
            {
                _replicatorStatusEvent.fireEvents(true, new Object[]
                        {
                                replicatorEventType
                        });
            }
            catch (Exception e)
            {
                removereplicatorStatusListnerListner(null);
            }
        }
    }

    /**
     * Fulfils IChannel by returning the bridge time, so a time synchronizer can use this manager
     * as its channel.
     */
    @Override
    public double SendMessage() throws Exception
    {
        return GetBridgeTime();
    }
}
