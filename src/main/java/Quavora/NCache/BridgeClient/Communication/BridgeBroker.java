/*
 * Keeps one client connection to a bridge server, sends commands over it, matches replies to
 * waiting senders by request id and reconnects across the configured server list. StartServices
 * reads the configuration, builds a Connection wired to two events that route incoming responses
 * to CommandReceived and connection loss to ServerLost, then blocks in TryNextServer(true). That
 * method starts a single daemon reconnect thread, which loops through Connect, TryNextServer() and
 * ConnectRemoteServer, where InitializeBridge performs the handshake. SendCommand stores each
 * command in _requestTable, sends it, then waits on the command's own monitor until
 * ProcessResponse sets the reply and pulses, or until ResetBroker or a timeout ends the wait.
 * _requestTable is guarded by its own monitor, reconnect state by _connectionMutex, and connection
 * progress by the connection's status latch bits.
 */
package Quavora.NCache.BridgeClient.Communication;

import Quavora.NCache.BridgeClient.BridgeClientManager;
import Quavora.NCache.BridgeClient.Commands.CommandBase;
import Quavora.NCache.BridgeClient.Commands.CommandResponse;
import Quavora.NCache.BridgeClient.Commands.InitCommand;
import Quavora.NCache.BridgeClient.Configuration.ClientConfiguration;
import Quavora.NCache.BridgeClient.Configuration.RemoteServer;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Event.NEventStart;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Threading.Monitor;
import Quavora.NCache.Common.Util.ReaderWriterLock;
import Quavora.NCache.Config.ServerMapping;

import com.quavora.ncache.runtime.exceptions.ConfigurationException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.runtime.exceptions.OperationNotSupportedException;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class BridgeBroker {

    /**
     * Built in StartServices only while null, so a later StartServices call reuses it, including
     * any servers added by NODE_JOINED_EVENT.
     */
    public ClientConfiguration _clientConfig;
    private NEvent _commandRecieved = null;
    private NEvent _serverLost = null;
    private Connection _connection = null;
    private long _requestId = 0;
    /**
     * Maps a request id (stored as a long) to the CommandBase still waiting for its reply; every
     * read and write in this class holds the map's monitor, except the containsKey check in
     * SendCommand.
     */
    private HashMap _requestTable = new HashMap();
    public HashMap serverMap = null;
    private Object _connectionMutex = new Object();
    private ReaderWriterLock _lock = new ReaderWriterLock();
    /**
     * Replaced in StartServices by retries * (connection timeout + interval) whenever that product
     * is positive; for example, 5 retries, 5000 ms and 1 ms give 25005.
     */
    private int _connectionMutexTimeout = Integer.MAX_VALUE;
    private int _connectionRetries = 5;
    /**
     * Used as milliseconds: TryNextServer() sleeps this long between passes and the reconnect
     * thread sleeps five times this long between Connect attempts.
     */
    private int _retryInterval = 1;
    private int _connectionTimeout = 1000 * 5;
    private String _clientId;
    private String _bridgeId;
    private String _serverId;
    private String ip;
    private int _port;
    private NEvent _replicatorInitializedCallback;

    /**
     * Time in milliseconds that SendCommand waits for a reply; StartServices loads it from
     * configuration and never lets it fall below 60000.
     */
    private int _operationTimeout = 90 * 1000;

    private ILogger _ncacheLog;

    private ILogger getNCacheLog() {
        return _ncacheLog;
    }
    /**
     * At most one reconnect thread exists; TryNextServer(boolean) creates it under
     * _connectionMutex, and it is cleared by the thread's own finally block, by
     * WindUpConnectionTask or by StopServices.
     */
    private Thread _connectionEstablisherThread = null;
    /**
     * Ends the inner retry loop in ReconnectWithBridgeServer; StartServices clears it, and
     * StopServices sets it only when it had to stop a live reconnect thread.
     */
    private Boolean _connectionThreadStoped = false;
    private boolean _disposed;
    private NEvent _reconnectWithBridgeCallback;
    private IBridgeEventListener _evtListener;
    /**
     * Ensures only the first InitializeBridge failure in a run of failures is logged; it is set
     * back to true after the next successful handshake.
     */
    private boolean _logConnectionExceptions = true;
    private boolean _isReplicateToBridge = false;

    public boolean getIsReplicateToBridge() {
        return _isReplicateToBridge;
    }

    /**
     * Returns the listener's cache id only when the listener is a BridgeClientManager, otherwise
     * an empty string; InitializeBridge puts this value into the InitCommand.
     */
    public String getCacheID() {
        BridgeClientManager bridgeClientMgr = (BridgeClientManager) ((_evtListener instanceof BridgeClientManager) ? _evtListener : null);
        if (bridgeClientMgr != null) {
            return bridgeClientMgr.getCacheID();
        }
        return "";
    }

    public String getSrcUniqueID() {
        BridgeClientManager bridgeClientMgr = (BridgeClientManager) ((_evtListener instanceof BridgeClientManager) ? _evtListener : null);
        if (bridgeClientMgr != null) {
            return bridgeClientMgr.getSrcCacheUniqueID();
        }
        return "";
    }

    /**
     * Registers one handler on each event so that the Connection's receive path calls
     * CommandReceived with obj[0] as the CommandResponse, and its loss path calls ServerLost with
     * obj[0] as the forced-disconnect flag.
     */
    public BridgeBroker(ILogger NCacheLog, String clientId, IBridgeEventListener listener, NEvent replicatorInitializedCallback, NEvent reconnectCallback) {
        _ncacheLog = NCacheLog;
        _clientId = clientId;

        _commandRecieved = new NEvent("OnCommandRecieved", _ncacheLog);
        _serverLost = new NEvent("OnServerLost", _ncacheLog);

        _commandRecieved.addNEventListners(new NEventStart() {

            @Override
            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                CommandReceived((CommandResponse) obj[0]);
                return null;
            }
        }, null);

        _serverLost.addNEventListners(new NEventStart() {

            @Override
            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                ServerLost((Boolean) obj[0]);
                return null;
            }
        }, null);

        _evtListener = listener;
        this._replicatorInitializedCallback = replicatorInitializedCallback;
        _reconnectWithBridgeCallback = reconnectCallback;
    }

    /**
     * Synchronized so that concurrent senders never get the same id; ids start at 0 and rise by
     * one per registered command.
     */
    private synchronized long getRequestId() {
        return _requestId++;
    }

    /**
     * Resets the stop flags so that a broker stopped earlier can start again, applies the
     * configured timeouts, creates a fresh Connection and, unless it is already connected, blocks
     * until the first reconnect attempt finishes.
     */
    public void StartServices(String bridgeId, String[] server, int port, ServerMapping serverMapping) throws Exception {
        _bridgeId = bridgeId;
        // StopServices set these; Restart starts the services again.
        _disposed = false;
        _connectionThreadStoped = false;

        try {
            if (_clientConfig == null) {
                _clientConfig = new ClientConfiguration(_bridgeId, server, port, serverMapping);
            }

            //Network Timeout
            _operationTimeout = _clientConfig.getTimeout();
            _connectionRetries = _clientConfig.getConnectionRetries();
            _retryInterval = _clientConfig.getRetryInterval();
            _connectionTimeout = _clientConfig.getConnectionTimeout();

            // total timeout = retries * (connection timeout + interval)
            int conTimeout = _connectionRetries * (_connectionTimeout + _retryInterval);

            if (conTimeout > 0) {
                _connectionMutexTimeout = conTimeout;
            }

        } catch (Exception e) {
            if (_ncacheLog.getIsErrorEnabled()) {
                _ncacheLog.Error("BridgeBroker.StartServices()", "Error : " + e.toString());
            }
            throw e;
        }

        // The 60000 ms floor applies to the configured timeout.
        if (_operationTimeout < 60000) {
            _operationTimeout = 60000;
        }

        // Each start replaces the Connection; the two events passed in are how that connection
        // calls back into CommandReceived and ServerLost.
        _connection = new Connection(_commandRecieved, _serverLost, getNCacheLog());

        if (!getIsConnected()) {
            try {
                // Blocks on _connectionMutex until the reconnect thread ends or
                // WindUpConnectionTask pulses; a SecurityException is logged and passed on to the
                // caller.
                TryNextServer(true);
            } catch (SecurityException ex) {
                if (getNCacheLog().getIsErrorEnabled()) {
                    getNCacheLog().Error("Broker.StartServices", ex.toString());
                }
                throw ex;
            }
        }

    }

    /**
     * Handshake run just after the socket opens: the InitCommand is sent without waiting on the
     * status latch, and its reply is read directly from the connection rather than through
     * ProcessResponse, so this method removes the table entry itself.
     */
    public void InitializeBridge(InetAddress address, int port) throws ConnectionException, Exception {
        InitCommand command = new InitCommand(_clientId, _bridgeId, getCacheID(), getSrcUniqueID());

        DoSendCommand(command, false);

        CommandResponse res = _connection.RecieveCommandResponse();

        synchronized (_requestTable) {
            _requestTable.remove(command.getRequestId());
        }

        if (res != null) {
            res.ParseResponse();
        }

        // The server's start-replication flag is handed to the replicator-initialized callback as
        // the single event argument.
        boolean startReplication = res.getStartReplication();
        if (_replicatorInitializedCallback != null) {
            _replicatorInitializedCallback.fireEvents(true, new Object[]{startReplication});
        }

    }

    public boolean getIsConnected() {

        return _connection != null ? _connection.getIsConnected() : false;

    }

    public String getServer() {
        return _serverId;
    }

    public int getPort() {
        return _port;
    }

    /**
     * Entry point for the command-received event; all dispatch is done in ProcessResponse.
     */
    public void CommandReceived(CommandResponse result) {

        ProcessResponse(result);

    }

    /**
     * Handles two kinds of response: replies to requests, looked up by id and handed to the thread
     * blocked in SendCommand, and server-pushed events, which are forwarded to the listener and
     * have no waiting sender.
     */
    private void ProcessResponse(CommandResponse response) {
        CommandBase command = null;
        synchronized (_requestTable) {
            command = (CommandBase) _requestTable.get((long) response.getRequestId());
        }

        // Stamps every response with the bridge id before it reaches a sender or the listener.
        response.setCacheId(_bridgeId);

        switch (response.getResponseType()) {
            case BRIDGE_INIT:
            case BRIDGE_HYBRID_BULK:
            case EXCEPTION:
            case BRIDGE_GET_STATE_TRANSFER_INFO:
            case BRIDGE_GET_TRANSFERABLE_KEY_LIST:
            case BRIDGE_SET_TRANSFERABLE_KEY_LIST:
            case BRIDGE_SIGNAL_END_OF_STATE_TRANSFER:
            case BRIDGE_SYNC_TIME:
            case BRIDGE_HEART_BEAT_RECEIVED_RESPONSE:
            case BRIDGE_GET_REPLICATOR_STATUS_INFO:
            case BRIDGE_REQUEST_STATE_TRANSFER: {
                // No sender is waiting when the id was never registered (asynchronous commands
                // without a callback use -1) or has already been removed by a timeout or
                // ResetBroker; the reply is dropped, and the removal at the end is skipped.
                if (command == null) {
                    return;
                }
                // The response is set and the pulse sent while holding the command's monitor, the
                // same monitor SendCommand holds while it checks for a response and waits, so a
                // reply that arrives before the wait begins is still seen.
                synchronized (command) {
                    command.setResponse(response);
                    Monitor.pulse(command);
                }
                if (getNCacheLog().getIsInfoEnabled()) {
                    getNCacheLog().Info("Broker.SendCommand", "RequestID :" + command.getRequestId() + " " + command.getCommandName() + " received respose from server");
                }
            }
            break;

            case BRIDGE_FUNCTIONAL_EVENT:
                if (_evtListener != null) {
                    _evtListener.OnBridgeFunctional();
                }
                break;

            case QUEUE_FULL_EVENT:
                if (_evtListener != null) {
                    _evtListener.OnQueueFull();
                }
                break;

            case BRIDGE_START_STATE_TRANSFER_EVENT:
                if (_evtListener != null) {
                    _evtListener.OnStartStateTransfer();
                }
                break;

            // Adds the announced node to the configuration so that later TryNextServer passes can
            // rotate to it; a port of zero or less is ignored.
            case NODE_JOINED_EVENT:
                if (response.getPort() > 0) {
                    RemoteServer newServer = new RemoteServer(response.getIP(), response.getPort());
                    _clientConfig.AddServer(newServer);
                }
                break;
            case HEART_BEAT: {

                if (_evtListener != null) {
                    _evtListener.OnHeartBeatReceived();
                }
            }
            break;
            case BRIDGE_STOPPED_EVENT:
                if (_evtListener != null) {
                    _evtListener.OnBridgeStopped();
                }
                break;
            case BRIDGE_CLEAROPERATION_ENQUEUED:
                if (_evtListener != null) {
                    _evtListener.BridgeOnClearOperationEnqueued();
                }
                break;
            case BRIDGE_REPLICATOR_STATUS_EVENT:
                if (_evtListener != null) {
                    _evtListener.OnGetReplicatorStatus(response.getBridgeReplicatorRole());

                }
            default:
                break;
        }

        // The entry is removed only after the reply has been handed over, so a sender that wakes
        // late does not find its id missing from the table.
        if (command != null) {
            synchronized (_requestTable) {
                _requestTable.remove((long) response.getRequestId());
            }
        }

    }

    /**
     * Public path: always waits on the status latch first, so calls made during a reconnect block
     * until that attempt has settled.
     */
    public void SendCommand(CommandBase command) throws OperationFailedException, Exception {
        SendCommand(command, true);
    }

    private void SendCommand(CommandBase command, boolean checkConnected) throws OperationFailedException, Exception {
        if (checkConnected) {
            // Returns once either the Connected or the Disconnected bit is set, which
            // TryNextServer() writes in its finally block when a connect pass ends.
            _connection.getStatusLatch().WaitForAny((byte) (ConnectionStatus.Connected | ConnectionStatus.Disconnected));
        }

        try {
            DoSendCommand(command, checkConnected);
            if (getNCacheLog().getIsInfoEnabled()) {
                getNCacheLog().Info("Broker.SendCommand", "RequestID :" + command.getRequestId() + " " + command.getCommandName() + " sent to server");
            }

        } catch (ConnectionException e) {
            // The failed id is dropped; the resend below goes through DoSendCommand again and
            // registers the command under a new id.
            synchronized (_requestTable) {
                _requestTable.remove((long) command.getRequestId());
            }

            // may be server died or closed connection .. try another one
            TryNextServer(true);

            // send again to another server
            try {
                command.ResetBytes();
                DoSendCommand(command, checkConnected);
            } catch (ConnectionException ce) {
                if (getNCacheLog().getIsErrorEnabled()) {
                    getNCacheLog().Error("Broker.SendCommand", "RequestID :" + command.getRequestId() + " " + command.getCommandName() + " can not sent to server");
                }
                // second retry failed .. throw exception
                throw new OperationFailedException("No server is available to process the request");
            } catch (Exception e1) {
                if (getNCacheLog().getIsErrorEnabled()) {
                    getNCacheLog().Error("Broker.SendCommand", "RequestID :" + command.getRequestId() + " " + command.getCommandName() + " can not sent to server " + e1.toString());
                }
                // not a connection related exception .. rethrow
                throw new OperationFailedException(e1.getMessage(), e1);
            }
        } catch (OperationFailedException e) {
            if (getNCacheLog().getIsErrorEnabled()) {
                getNCacheLog().Error("Broker.SendCommand", "RequestID :" + command.getRequestId() + " " + command.getCommandName() + " can not sent to server " + e.toString());
            }
            throw e;
        } catch (Exception e) {
            if (getNCacheLog().getIsErrorEnabled()) {
                getNCacheLog().Error("Broker.SendCommand", "RequestID :" + command.getRequestId() + " " + command.getCommandName() + " can not sent to server " + e.toString());
            }
            // not a connection related exception .. rethrow
            throw new OperationFailedException(e.getMessage(), e);
        }

        // Waits only for synchronous commands without a reply yet. If the id is no longer in the
        // table (for example, ResetBroker removed it), a broker-reset response is set instead of
        // waiting. A timed-out or interrupted wait with no reply removes the entry and throws; a
        // wake-up with no reply gets a broker-reset response.
        synchronized (command) {
            // check if response has not arrived and wait fr response to come
            if (command.getResponse() == null && !command.isAsync) {
                boolean reacquiredLock = true;
                if (_requestTable.containsKey(command.getRequestId())) {
                    try {
                        reacquiredLock = Monitor.wait(command, _operationTimeout);
                    } catch (InterruptedException e) {
                        reacquiredLock = false;
                    }

                    if (!reacquiredLock && command.getResponse() == null) {
                        synchronized (_requestTable) {
                            _requestTable.remove((long) command.getRequestId());
                        }

                        if (getNCacheLog().getIsErrorEnabled()) {
                            getNCacheLog().Error("Broker.SendCommand", "Operation timed out. No response from the server [" + _connection.getIPAddress() + "]");
                        }
                        throw new OperationFailedException("Operation timed out. No response from the server [" + _connection.getIPAddress() + "] for " + command.getCommandName());
                    }
                } else {
                    command.setResponse(new CommandResponse(true, _connection.getIPAddress()));
                }

                if (command.getResponse() == null) {
                    command.setResponse(new CommandResponse(true, _connection.getIPAddress()));
                }
            }

            // A broker-reset response is one created locally by this class rather than received
            // from the server, and it marks a request cut off by connection loss.
            if (getNCacheLog().getIsInfoEnabled() && command.getResponse().getIsBrokderReset()) {
                getNCacheLog().Info("Broker.SendCommand", "RequestID :" + command.getRequestId() + " " + command.getCommandName() + " connection with server lost");
            }
        }

    }

    /**
     * Runs a single TryNextServer() pass and reports the outcome; it is called repeatedly by the
     * reconnect thread.
     */
    public boolean Connect() throws Exception {
        TryNextServer();
        return getIsConnected();
    }

    public void dispose() {
    }

    /**
     * Asynchronous commands without a callback get id -1 and are never registered, so no reply can
     * be matched to them. All others are registered before the bytes are sent, so a fast reply
     * already finds its entry. On a send failure the entry is removed and the exception rethrown.
     */
    private void DoSendCommand(CommandBase command, boolean checkConnected) throws ConnectionException, Exception {

        if (command.isAsync && !command.asyncCallbackSpecified) {
            command.setRequestId(-1L);
        } else {
            command.setRequestId(getRequestId());
            synchronized (_requestTable) {
                _requestTable.put((long) command.getRequestId(), command);
            }
        }

        try {
            command._bridgeId = _bridgeId;
            _connection.SendCommand(command.ToByte(), checkConnected);
        } catch (Exception e) {
            synchronized (_requestTable) {
                _requestTable.remove((long) command.getRequestId());
            }
            throw e;
        }

    }

    /**
     * Setting _disposed makes later TryNextServer(boolean) calls return at once. The reconnect
     * thread is interrupted and joined, so the method returns only after that thread has ended;
     * exceptions from the join are ignored.
     */
    public void StopServices() throws Exception {
        _disposed = true;

        if (getNCacheLog().getIsErrorEnabled()) {
            getNCacheLog().Error("Broker.StopService", "stopping services...");
        }
        if (_connection != null) {
            _connection.Disconnect();
        }

        if (_connectionEstablisherThread != null && _connectionEstablisherThread.isAlive()) {
            try {
                _connectionEstablisherThread.interrupt();
                _connectionEstablisherThread.join();
                _connectionEstablisherThread = null;
            } catch (Exception e) {
            }
            _connectionThreadStoped = true;
        }
    }

    /**
     * Every pending request is released first. After a forced disconnect no reconnect is tried;
     * otherwise the caller blocks until the reconnect attempt ends.
     */
    public void ServerLost(boolean forcedDisconnected) throws Exception {
        ResetBroker();

        if (forcedDisconnected) {
            return;
        }

        TryNextServer(true);
    }

    /**
     * Gives every pending command a broker-reset response, then removes it and notifies each one
     * under its own monitor. The commands are collected first because removing entries while
     * iterating the map's value view would throw ConcurrentModificationException.
     */
    private void ResetBroker() {
        //the connection to server is failed...
        Iterator iter = null;
        synchronized (_requestTable) {

            iter = _requestTable.values().iterator();
            ArrayList pulsableRequests = new ArrayList();

            while (iter.hasNext()) {
                CommandBase cm = (CommandBase) iter.next();
                cm.setResponse(new CommandResponse(true, _connection.getIPAddress()));
                pulsableRequests.add(cm);
            }

            for (Object command : pulsableRequests) {
                synchronized (command) {
                    _requestTable.remove((long) ((CommandBase) command).getRequestId());
                    command.notify();
                }
            }

        }
    }

    /**
     * Body of the reconnect thread: calls Connect until it succeeds or the stop flag is set,
     * sleeping five retry intervals between tries (5 ms for an interval of 1). An interrupt ends
     * the loop, and any other exception is logged and also ends it, since the outer
     * do-while(false) runs once.
     */
    private void ReconnectWithBridgeServer() {

        boolean connected = false;

        try {
            do {
                try {
                    do {
                        connected = Connect();

                        if (!connected) {
                            if (getNCacheLog().getIsErrorEnabled()) {
                                getNCacheLog().Error("BridgeBroker.ReconnectWithBridgeServer: ", "Failed to connect with the bridge.");
                            }

                            Thread.sleep(_retryInterval * 5);
                        }
                    } while (!(connected || _connectionThreadStoped));
                } catch (InterruptedException e2) {
                    break;
                } catch (Exception e1) {
                    if (_ncacheLog.getIsErrorEnabled()) {
                        _ncacheLog.Error("ReconnectWithBridgeServer", "Error: " + e1.toString());
                    }
                }
            } while (false);

            if (connected) {
                if (getNCacheLog().getIsErrorEnabled()) {
                    getNCacheLog().CriticalInfo("BridgeBroker.ReconnectWithBridgeServer: ", "Connected with the bridge.");
                }
            }

        } finally {
            // Runs on every exit so that a later TryNextServer(boolean) call can start a new
            // thread, and so that callers blocked on _connectionMutex wake up and check the
            // result.
            synchronized (_connectionMutex) {
                _connectionEstablisherThread = null;
                Monitor.pulse(_connectionMutex);
            }
        }

    }

    /**
     * Returns at once if already connected, stopped or shutting down. Otherwise it starts the
     * reconnect thread if none is running and, when asked to, waits without a timeout for that
     * thread or WindUpConnectionTask to pulse the mutex. After a successful wait it fires the
     * reconnect callback.
     */
    public final void TryNextServer(boolean waitForConnection) throws OperationFailedException {
        synchronized (_connectionMutex) {
            if (_connection.getIsConnected()) {
                return;
            }

            if (_disposed) {
                return;
            }

            // Shutdown has started, so no new reconnect thread is launched.
            if (_connection.getStatusLatch().IsAnyBitsSet(ConnectionStatus.SHUTDOWN)) {
                return;
            }

            if (_connectionEstablisherThread == null) {
                _connectionEstablisherThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        ReconnectWithBridgeServer();
                    }
                });

                _connectionEstablisherThread.setName("BridgeBroker.ReconnectionThread");
                _connectionEstablisherThread.setDaemon(true);
                _connectionEstablisherThread.start();
            }
            if (waitForConnection && !_connection.getIsConnected()) {
                try {
                    // An interrupt is only logged; the checks below still run, so the caller may
                    // return while not connected.
                    Monitor.wait(_connectionMutex);
                } catch (InterruptedException ex) {
                    if (getNCacheLog().getIsErrorEnabled()) {
                        getNCacheLog().CriticalInfo("TryNextServer(boolean) Error: " + ex.getMessage());
                    }
                }
            }

            // Checked again after waking, because WindUpConnectionTask can change the latch while
            // this thread waits. SHUTDOWN set here means the caller gets an exception rather than a
            // silent return.
            if (_connection.getStatusLatch().IsAnyBitsSet(ConnectionStatus.SHUTDOWN)) {
                throw new OperationFailedException("Shutdown is started");
            }

            if (waitForConnection) {
                if (_connection.getIsConnected() && _reconnectWithBridgeCallback != null) {
                    _reconnectWithBridgeCallback.fireEvents(true, null);
                }
            }

        }

    }

    /**
     * Updates the status latch bits that TryNextServer(boolean) tests for SHUTDOWN, forgets the
     * reconnect thread and pulses the mutex so that any caller waiting there wakes and rechecks.
     */
    public void WindUpConnectionTask() {
        synchronized (_connectionMutex) {
            _connection.getStatusLatch().SetStatusBit((byte) (ConnectionStatus.Connecting | ConnectionStatus.Disconnected), ConnectionStatus.SHUTDOWN);
            _connectionEstablisherThread = null;
            Monitor.pulse(_connectionMutex);
        }
    }

    /**
     * Makes up to _connectionRetries passes under the writer lock. Each pass marks the latch
     * Connecting, walks the server list round-robin from getNextServer until it comes back to the
     * starting server, tries every port in each server's range, and sleeps _retryInterval ms
     * before the next pass. If the writer lock cannot be taken, it returns without trying.
     */
    private void TryNextServer() throws Exception {
        boolean connected = false;
        RemoteServer startingServer = null;
        ArrayList deniedServers = null;
        int retries = _connectionRetries;
        OperationNotSupportedException exceptionThrown = null;

        try {
            _lock.AcquireWriterLock();
        } catch (Exception e) {
            return;
        }

        try {
            // For example, with _connectionRetries at 5 the test passes for 5, 4, 3, 2 and 1,
            // giving five passes.
            while (retries-- > 0) {
                try {
                    if (!_connection.getIsConnected()) {
                        byte setStatus = ConnectionStatus.Connecting;
                        byte unsetStatus = (byte) (ConnectionStatus.Connected | ConnectionStatus.Disconnected);

                        _connection.getStatusLatch().SetStatusBit(setStatus, unsetStatus);

                        if (_clientConfig.getServerCount() > 0) {
                            RemoteServer nextServer = _clientConfig.getNextServer();
                            startingServer = nextServer;

                            do {
                                if (nextServer == null) {
                                    break;
                                }

                                if (nextServer.getIP() != null) {
                                    // Try this for all possible  ports on the machine
                                    int port = 0;
                                    // Ports are tried upward from the base port; for example, base
                                    // 9900 with range 3 tries 9900, 9901 and 9902 and stops at the
                                    // first that connects.
                                    for (int i = 0; i < nextServer.getPortRange(); i++) {
                                        try {
                                            port = nextServer.getPort();
                                            port += i;
                                            connected = ConnectRemoteServer(nextServer.getIP(), port);

                                            // Break this loop if connected on some port on this node
                                            if (connected) {
                                                break;
                                            }
                                        } catch (SecurityException e2) {
                                            // A server that refuses permission is recorded by name
                                            // for the final SecurityException, and the remaining
                                            // ports and servers are still tried.
                                            if (deniedServers == null) {
                                                deniedServers = new ArrayList();
                                            }
                                            deniedServers.add(nextServer.getName());
                                        } catch (OperationNotSupportedException e) {
                                            // Only the latest OperationNotSupportedException is
                                            // kept; it is thrown at the end only if no permission
                                            // denial was recorded.
                                            exceptionThrown = e;
                                        }
                                    }
                                }

                                if (!connected) {
                                    nextServer = _clientConfig.getNextServer();
                                } else {
                                    break;
                                }
                            } while (!(startingServer.equals(nextServer)));

                            if (connected) {
                                return;  // we are done 
                            } else {
                                try {
                                    Thread.sleep(_retryInterval);
                                } catch (Exception sleepException) {
                                    // Sets again the interrupt flag that the sleep cleared, so the
                                    // next sleeps end at once and the retries run out.
                                    Thread.currentThread().interrupt();
                                }
                            }

                        } else {
                            // An empty server list fails at once rather than using up the retries,
                            // and the finally block still marks the latch Disconnected.
                            throw new ConfigurationException("'BridgeClient.ncconf' not found or does not contain server information");
                        }
                    } else {
                        // When another path has already connected, this counts as success; the
                        // remaining passes do nothing but loop.
                        connected = true;
                    }
                } catch (Exception e2) {
                    throw e2;
                }
            }
        } catch (Exception e1) {
            throw e1;
        } finally {
            // Outcome bits written once the attempt ends: Connected or Disconnected is set, and the
            // other one and Connecting are cleared. The writer lock is released only after the
            // status is written, so the next attempt never sees a half-set latch.
            byte setStatus = connected ? ConnectionStatus.Connected : ConnectionStatus.Disconnected;
            byte unsetStatus = (byte) ((!connected ? ConnectionStatus.Connected : ConnectionStatus.Disconnected) | ConnectionStatus.Connecting);

            _connection.getStatusLatch().SetStatusBit(setStatus, unsetStatus);
            _lock.ReleaseWriterLock();

            // A permission denial takes precedence over an unsupported-operation error. If neither
            // was recorded, the method returns normally and the caller learns the result from
            // getIsConnected. An exception thrown here replaces any exception leaving the try
            // block.
            if (!connected) {
                if (deniedServers != null && deniedServers.size() > 0) {
                    boolean first = true;

                    StringBuilder sb = new StringBuilder();
                    sb.append("You do not have permissions to perform the operation on : ");
                    java.util.Iterator ie = deniedServers.iterator();

                    while (ie.hasNext()) {
                        if (!first) {
                            sb.append(" ,");
                        }
                        first = false;

                        Object deniedServer = ie.next();
                        // Builds, for example, "... on : 'a' ,'b'" for two denied server names.
                        sb.append("'" + (String) (deniedServer instanceof String ? deniedServer : null) + "'");
                    }

                    throw new SecurityException(sb.toString());
                } else if (exceptionThrown != null) {
                    throw exceptionThrown;
                }
            }
        }
    }

    /**
     * On success it also records the server's name and base port, which getServer and getPort
     * report.
     */
    private boolean ConnectRemoteServer(RemoteServer server) throws OperationNotSupportedException, Exception {
        boolean connected = false;

        if ((server != null) && (server.getIP() != null)) {
            connected = ConnectRemoteServer(server.getIP(), server.getPort());
        }
        if (connected) {
            _serverId = server.getName();
            _port = server.getPort();
        }

        return connected;
    }

    /**
     * Opens the socket, then runs the InitializeBridge handshake and Connection.Init. Permission
     * and unsupported-operation failures disconnect and propagate so that TryNextServer() can
     * record them. Any other handshake failure disconnects and returns false, so the next port or
     * server is tried.
     */
    private boolean ConnectRemoteServer(InetAddress addr, int port) throws OperationNotSupportedException, Exception {
        boolean connected = _connection.Connect(addr, port);

        if (connected) {
            try {
                InitializeBridge(addr, port);
                _connection.Init();
                if (getNCacheLog().getIsInfoEnabled()) {
                    getNCacheLog().Info("Broker.ConnectRemoteServer", "[local : " + _connection.getClientSocket().getLocalAddress().toString() + " server :" + addr.toString() + ":" + port + "] connected successfully");
                }
                _logConnectionExceptions = true;
            } catch (SecurityException sec_ex) {
                _connection.Disconnect();
                connected = false;
                throw sec_ex;
            } catch (OperationNotSupportedException e) {
                _connection.Disconnect();
                connected = false;
                throw e;
            } catch (Exception e) {
                // there is some problem in InitializeBridge & connection should be disposed
                if (_logConnectionExceptions) {
                    _logConnectionExceptions = false;
                    if (getNCacheLog().getIsErrorEnabled()) {
                        getNCacheLog().Error("Broker.ConnectRemoteServer", e.getMessage());
                    }
                }
                _connection.Disconnect();
                connected = false;
            }
        }

        if (connected) {
            // Setting Connected here releases senders blocked in the latch wait of SendCommand,
            // even before TryNextServer() writes its own final status.
            _connection.getStatusLatch().SetStatusBit(ConnectionStatus.Connected, (byte) (ConnectionStatus.Connecting | ConnectionStatus.Disconnected));
        }

        return connected;
    }
}
