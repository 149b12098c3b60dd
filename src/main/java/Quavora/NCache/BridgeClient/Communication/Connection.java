package Quavora.NCache.BridgeClient.Communication;

import Quavora.NCache.BridgeClient.Commands.CommandResponse;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Threading.Latch;

import com.quavora.ncache.common.protobuf.ResponseProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import tangible.RefObject;

/**
 * Client side of one socket to a bridge server. Responses are read on a background thread and
 * handed out through the commandRecieved and serverLost events.
 */
public final class Connection {

    /**
     * Width in bytes of the ASCII decimal size header in front of every received message. The
     * receive path reads exactly this many bytes before the body.
     */
    public static final int CmdSizeHolderBytesCount = 10;
    public static final int ValSizeHolderBytesCount = 10;
    public static final int TotSizeHolderBytesCount = 20;
    /**
     * Event on which the client gets notified when commandresponse is received
     * from server.
     */
    private NEvent _commandRecieved = null;
    /**
     * Event on which the client gets notified when server is lost.
     */
    private NEvent _serverLost = null;
    /**
     * True if we are connected to server else false;
     */
    private boolean _isConnected = true;
    /**
     * IPAddress of Server
     */
    private String _ipAddress = "";
    /**
     * Socket between client and server.
     */
    private Socket _client = null;
    /**
     * Guards the socket transfer outages to unequivocally synchronized.
     */
    private Object _connectionMutex = new Object();
    /**
     * Lacth to store the Connection Status of this socket object.
     */
    private Latch _connectionStatusLatch = new Latch(ConnectionStatus.Disconnected);
    /**
     * Size of buffer to be used while receiving data from a stream
     *
     */
    public static long s_receiveBufferSize = 2 * 1000 * 1024L;
    /**
     * Thread that recieves command responses from the server.
     */
    private Thread _recieveThread = null;
    /**
     * Logger instance.
     */
    private ILogger _ncacheLog;

    private ILogger getNCacheLog() {
        return _ncacheLog;
    }
    /**
     * Determines whether exceptions should be logged or not.
     */
    private boolean _logConnectionError = true;
    /**
     * Determines whether disconnected forcefully by client.
     */
    private boolean _forcedDisconnect = false;

    /**
     * Initialize a new instance of bridge connection.
     *
     * @param commandRecieved Event fired when a command response is recieved
     * from server
     * @param serverLost Event fired when server is lost
     * @param NCacheLog
     */
    public Connection(NEvent commandRecieved, NEvent serverLost, ILogger NCacheLog) {
        _commandRecieved = commandRecieved;
        _serverLost = serverLost;
        _ncacheLog = NCacheLog;
    }
    /**
     * Connect to a NCache bridge server.
     *
     * @param hostName Name of server.
     * @param port Port on which bridge server is running.
     * @return true on successful else false.
     */
    public boolean Connect(String hostName, int port) throws Exception {
        // Only the first address the name resolves to is tried. An unknown host throws instead of
        // returning false.
        return Connect(InetAddress.getAllByName(hostName)[0], port);
    }
     /**
     * gets the ip address 
     */
    public String getIPAddress() {
        return this._ipAddress;
    }
    /**
     * 
     * @return the client Socket 
     */
    public Socket getClientSocket() {
        return this._client;
    }

     public void dispose() {
    }
    /**
     * Connect to a NCache bridge server.
     *
     * @param ipAddress Ip Address of the server.
     * @param port Port on which bridge server is running.
     * @return true on successful else false.
     */
    public boolean Connect(InetAddress ipAddress, int port) {


        // This is the same lock AssureSend holds, so no send can write to the socket while it is
        // being replaced here.
        synchronized (_connectionMutex) {


            // Every attempt builds a fresh Socket and clears the forced-disconnect flag before
            // connecting.
            PrepareToConnect();
            InetSocketAddress endPoint = new InetSocketAddress(ipAddress.getHostAddress().toString(), port);

            try {
                
                // No timeout is passed, so this blocks until the operating system gives up on the
                // connect.
                _client.connect(endPoint);
                
                // Error logging is re-armed so that the next failure after a success is reported
                // again.
                _logConnectionError = true;
                _ipAddress = ipAddress.getHostAddress();
                return true;

            } catch (java.lang.Exception e) {
                // Only the first failure in a run of failed attempts is logged. Retries stay quiet
                // until a connect succeeds.
                if (_logConnectionError) {
                    if (getNCacheLog().getIsErrorEnabled()) {
                        getNCacheLog().Error("Connection.Connect", " can not connect to " + ipAddress + ":" + port + ". error: " + e.toString());
                    }
                    _logConnectionError = false;
                }

                return false;

            }
        }
    }
    /**
     * Initialize the connection, Start the receive thread.
     */
    public void Init() {
        StartThread();
    }
     
    /**
     * returns the latch that maitains the connection status of the connection
     
     */
    public Latch getStatusLatch()
    {
        return _connectionStatusLatch;
    }
    /**
     * Prepare to connect to the server.
     */
    private void PrepareToConnect() {
        // The socket of the lost connection or of a failed attempt is released first.
        if (_client != null) {
            try {
                _client.close();
            } catch (IOException e) {
            }
        }
        _client = new Socket();
        _forcedDisconnect = false;
    }
    /**
     * Returns true on successful connection otherwise false.
     *
     * @return true on successful connection otherwise false.
     */
    public boolean getIsConnected() {
        // The state comes from the status latch, not from the socket or _isConnected.
        return _connectionStatusLatch.IsAnyBitsSet(ConnectionStatus.Connected);
    }
    /**
     * Starts the receving thread
     */
    public void StartThread() {
        _recieveThread = new Thread(new Thread(new Runnable() {

            @Override
            public void run() {
                RecieveThread();
            }
        }));
        // The thread is a daemon, so an unfinished receive loop does not keep the JVM alive.
        _recieveThread.setPriority(Thread.MAX_PRIORITY);
        _recieveThread.setDaemon(true);
        _recieveThread.start();
    }
    /**
     * Disconnect from the server.
     *
     * @throws Exception
     */
    public void Disconnect() throws java.lang.Exception {
        // This is set before teardown so the receive thread reports the loss as client-initiated
        // to serverLost listeners.
        _forcedDisconnect = true;
        if (_recieveThread != null && _recieveThread.getState() != Thread.State.TERMINATED) {
            try {
                // The log is flushed before the receive thread is stopped, so its pending entries
                // are written.
                getNCacheLog().Flush();
                _recieveThread.stop();

            } catch (java.lang.Exception e) {
            }
            _recieveThread = null;
        }

        if (_client != null && _client.isConnected()) {
            _client.shutdownInput();
            _client.close();
            _client = null;
        }
        // The stopped receive thread cannot report this, so the status is set here.
        _connectionStatusLatch.SetStatusBit(ConnectionStatus.Disconnected, ConnectionStatus.Connected);
    }
    /**
     * Thread routine to recieve the Command Response from socket.
     *
     */
    private void RecieveThread() {

        // A ConnectionException ends this thread. Any other exception, such as one thrown by a
        // listener, is logged and reported as server lost, and the loop keeps reading.
        while (true) {
            try {
                CommandResponse response = RecieveCommandResponse();
                /*
                 * Fire CommandRecieved Event here
                 */
                _commandRecieved.fireEvents(true, new Object[]{response});
            } catch (ConnectionException ce) {
                if (_forcedDisconnect) {
                    if (getNCacheLog().getIsErrorEnabled()) {
                        getNCacheLog().Error("Connection.ReceivedThread", "Connection with server lost gracefully");
                    }
                } else {
                    if (getNCacheLog().getIsErrorEnabled()) {
                        getNCacheLog().Error("Connection.ReceivedThread", "An established connection with the server is lost. Error:" + ce.getMessage());
                    }
                }
                // The status bits are updated before serverLost fires, so handlers already see the
                // new state.
                _connectionStatusLatch.SetStatusBit(ConnectionStatus.Disconnected, ConnectionStatus.Connected);
                _recieveThread = null;
                // The argument tells listeners whether Disconnect was called by this client,
                // matching OnServerLost.invoke(boolean).
                _serverLost.fireEvents(true, new Object[]{_forcedDisconnect});
                return;
            } catch (java.lang.Exception e) {
                if (getNCacheLog().getIsErrorEnabled()) {
                    getNCacheLog().Error("Connection.ReceivedThread", e.toString());
                }
                _connectionStatusLatch.SetStatusBit(ConnectionStatus.Disconnected, ConnectionStatus.Connected);
                _serverLost.fireEvents(true, new Object[]{_forcedDisconnect});
            }


        }

    }
    /**
     * Recieves the command response from socket sent by server.
     *
     * @return Command Response, if the server has returned so.
     */
    public CommandResponse RecieveCommandResponse() throws ConnectionException {
        // Every failure here, whether from reading, a bad header or parsing, is rethrown as
        // ConnectionException with only its message. That ends the receive thread.
        byte[] value = null;
        CommandResponse cmdResponse = null;
       
        try {
            /*
             * Get the value sent by the server
             */
            value = AssureRecieve(_client);
            cmdResponse = new CommandResponse(false, "");
            ResponseProtocol.Response response = null;
            try {
                response = ResponseProtocol.Response.parseFrom(value);
            } catch (java.lang.Exception ex) {
                throw ex;
            }
            /*
             * Set the result of the Command Response
             */

            cmdResponse.setResult(response);
            
            return cmdResponse;
        } catch (java.lang.Exception e) {
            throw new ConnectionException(e.getMessage());
        }

    }
    /**
     * Avails data to socket.
     *
     * @param buffer Buffer which contains data to transfer.
     * @param checkConnected
     * @throws ConnectionException
     * @throws IOException
     */
    private void AssureSend(byte[] buffer, boolean checkConnected) throws ConnectionException, IOException {
        int dataSent = 0;
        int dataLeft = buffer.length;

        synchronized (_connectionMutex) {

            // Passing checkConnected false lets a caller send while the status is still Connecting
            // or Disconnected.
            if (checkConnected && _connectionStatusLatch.IsAnyBitsSet((byte) (ConnectionStatus.Connecting | ConnectionStatus.Disconnected))) {
                throw new ConnectionException();
            }

            while (dataSent < buffer.length) {
                try {

                    _client.getOutputStream().write(buffer, dataSent, buffer.length - dataSent);
                    dataSent = buffer.length - dataSent;


                } catch (SocketException se) {

                    if (getNCacheLog().getIsErrorEnabled()) {
                        getNCacheLog().Error("Connection.AssureSend", se.toString());
                    }

                    // A socket failure marks the connection Disconnected before the caller sees
                    // the exception.
                    _connectionStatusLatch.SetStatusBit(ConnectionStatus.Disconnected, ConnectionStatus.Connected);
                    throw new ConnectionException();

                }

            }
        }
    }

    /**
     * Reads a size header followed by a message body of that size.
     */
    private byte[] AssureRecieve(Socket client) throws SocketException, java.lang.Exception {
        // The header is the body length as decimal text, padded with spaces. For example, "
        // 512" is followed by a 512-byte body.
        byte[] buffer = new byte[CmdSizeHolderBytesCount];
        int commandSize = 0;
        RefObject<byte[]> headerRef = new RefObject<byte[]>(buffer);
        AssureRecieve(headerRef);
        buffer = headerRef.argvalue;
        String s = new String(buffer, 0, CmdSizeHolderBytesCount);
        try {
            // A non-numeric header throws NumberFormatException, which the caller turns into a
            // ConnectionException.
            commandSize = Integer.parseInt(s.trim());
        } catch (java.lang.Exception ex) {
            throw ex;
        }
        if (commandSize < 0) {
            throw new ConnectionException("Invalid message size: " + commandSize);
        }
        // A zero-length message returns an empty array without another read.
        if (commandSize == 0) {
            return new byte[0];
        }
        // The body is read in chunks of at most s_receiveBufferSize (2,048,000 bytes). A
        // 5,000,000-byte body arrives as 2,048,000 + 2,048,000 + 904,000. A non-positive setting
        // reads the whole body as one chunk.
        long chunkLimit = s_receiveBufferSize > 0 ? s_receiveBufferSize : commandSize;
        // Initial capacity is capped at one chunk, so a large declared size is not allocated up
        // front.
        ByteArrayOutputStream body = new ByteArrayOutputStream((int) Math.min(commandSize, chunkLimit));
        int remaining = commandSize;
        while (remaining > 0) {
            byte[] chunk = new byte[(int) Math.min(remaining, chunkLimit)];
            RefObject<byte[]> bodyRef = new RefObject<byte[]>(chunk);
            AssureRecieve(bodyRef);
            body.write(bodyRef.argvalue, 0, bodyRef.argvalue.length);
            remaining -= chunk.length;
        }
        buffer = body.toByteArray();
        return buffer;
    }
    /**
     * Receive data from socket.
     *
     * @param buffer Buffer which contains data to transfer.
     * @throws SocketException
     * @throws IOException
     */
    private void AssureRecieve(RefObject<byte[]> buffer) throws SocketException, IOException {
        // This fills the whole array or throws. Partial reads are summed until the array is full.
        int totalBytesRecieved = 0;
        int bytesRecieved = 0;
        /*
         * In case of intermediate failures, we cannot assume that we will get
         * exactly the same amount of data as we requested in first try, or
         * second try.Thus run in a loop till whole data is recieved, or socket
         * breaks.
         */
        do {
            try {
                bytesRecieved = _client.getInputStream().read(buffer.argvalue, totalBytesRecieved, buffer.argvalue.length - totalBytesRecieved);
                // A return of -1 means end of stream, which is treated as a broken connection.
                // Callers never pass an empty array, since a zero-length read would return 0 and
                // also land here.
                if (bytesRecieved <= 0) {
                    /*
                     * Connection is broken according to protocol No need to
                     * access flags here. we always have mutex available, if
                     * required
                     */

                    throw new SocketException();
                }

            } catch (SocketException se) {
                throw se;
            }
            totalBytesRecieved += bytesRecieved;
        } while (totalBytesRecieved < buffer.argvalue.length);
    }
    /**
     * Sends the command to server.
     *
     * @param commandBytes Command to send.
     */
    public void SendCommand(byte[] commandBytes, boolean checkConnected) throws ConnectionException, IOException {
        AssureSend(commandBytes, checkConnected);

    }

    /**
     * Lists up to count bytes as signed decimals. Bytes 1 and -2 give "[  1 , -2 , ]".
     */
    private String ShowBufferContents(byte[] buffer, int offset, int count) {
        StringBuilder sb = new StringBuilder();

        sb.append("[ ");
        if (buffer != null) {
            if (count > buffer.length) {
                count = buffer.length;
            }
            for (int i = 0; i < count; i++) {
                sb.append(" " + buffer[i] + " ,");
            }
        }

        sb.append(" ]");
        return sb.toString();
    }

   
}
