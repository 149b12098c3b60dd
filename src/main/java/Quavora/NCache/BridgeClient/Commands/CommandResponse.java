/*
 * Holds one decoded server response for the bridge client. setResult copies the request id and
 * response type from a protobuf Response. For the event and bridge replies it handles, it also
 * pulls out the payload: the IP and port, a serialized byte array, the start-replication flag, the
 * replicator role, or the exception type and text. ParseResponse then turns a stored exception, or
 * a broker reset passed to the constructor, into a thrown exception. ResetResponse clears the id,
 * type, key and value.
 */
package Quavora.NCache.BridgeClient.Commands;

import Quavora.NCache.BridgeClient.ConnectionLostException;
import Quavora.NCache.Common.Enum.BridgeReplicatorRole;
import Quavora.NCache.Common.Enum.ExceptionType;

import com.quavora.ncache.common.protobuf.BridgeGetReplicatorStatusInfoResponseProtocol;
import com.quavora.ncache.common.protobuf.BridgeGetStateTransferInfoResponseProtocol;
import com.quavora.ncache.common.protobuf.BridgeGetTransferableKeyListResponseProtocol;
import com.quavora.ncache.common.protobuf.BridgeInitResponseProtocol;
import com.quavora.ncache.common.protobuf.BridgeSyncTimeResponseProtocol;
import com.quavora.ncache.common.protobuf.NodeJoinedEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.runtime.exceptions.AggregateException;
import com.quavora.ncache.runtime.exceptions.ConfigurationException;
import com.quavora.ncache.runtime.exceptions.GeneralFailureException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.runtime.exceptions.OperationNotSupportedException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import tangible.RefObject;

public final class CommandResponse {

    private String _key;

    public InetAddress getIP() {
        return _ip;
    }

    public int getPort() {
        return _port;
    }

    public HashMap getKeyValueDic() {
        return _resultDic;
    }

    public ArrayList getKeyList() {
        return _resultList;
    }

    public String getExceptionString() {
        return _exceptionString;
    }

    public String getCacheId() {
        return _cacheId;
    }

    public void setCacheId(String value) {
        _cacheId = value;
    }

    public ResponseProtocol.Response.Type getResponseType() {
        return _responseType;
    }

    public boolean getStartReplication() {
        return _startReplication;
    }

    public BridgeReplicatorRole getBridgeReplicatorRole() {
        return _bridgeReplicatorRoleEvent;
    }

    /**
     * Types not listed in the switch leave every field except the id and type untouched, so
     * earlier values remain.
     */
    public void setResult(ResponseProtocol.Response value)
            throws Exception {

        _requestId = value.getRequestId();
        _responseType = value.getResponseType();

        // Parse events
        switch (value.getResponseType()) {
            case NODE_JOINED_EVENT:
                NodeJoinedEventResponseProtocol.NodeJoinedEventResponse response = value.getNodeJoined();
                // getByName may resolve a host name over DNS and throws UnknownHostException if it
                // cannot. parseInt throws NumberFormatException for a non-numeric port, and either
                // exception escapes setResult.
                _ip = InetAddress.getByName(response.getServerIp());
                _port = Integer.parseInt(response.getServerPort());
                break;
            case BRIDGE_GET_STATE_TRANSFER_INFO:
                BridgeGetStateTransferInfoResponseProtocol.BridgeGetStateTransferInfoResponse getStateTranferInfoResult
                        = value.getBridgeGetStateTransferInfoResponse();
                // The serialized payload is kept as raw bytes in _value; decoding it is left to
                // whoever calls getValue.
                _value = getStateTranferInfoResult.getSerializedInfo().toByteArray();
                break;
            // Response to the bridge init command
            case BRIDGE_INIT:
                BridgeInitResponseProtocol.BridgeInitResponse bridgeInitResult
                        = value.getBridgeInitResponse();
                _startReplication = bridgeInitResult.getStartReplication();
                break;
            case BRIDGE_GET_TRANSFERABLE_KEY_LIST:
                BridgeGetTransferableKeyListResponseProtocol.BridgeGetTransferableKeyListResponse getKeyListResponse
                        = value.getBridgeGetTransferableKeyListResponse();
                _value = getKeyListResponse.getSerializedInfo().toByteArray();
                break;
            case BRIDGE_SYNC_TIME:
                BridgeSyncTimeResponseProtocol.BridgeSyncTimeResponse bridgeSyncTimeResult
                        = value.getBridgeSyncTimeResponse();
                _value = bridgeSyncTimeResult.getSerializedInfo().toByteArray();
                break;
            case EXCEPTION:
                // Only the type number and message are stored here; nothing is thrown until
                // ParseResponse runs.
                _excType = ExceptionType.forValue(value.getException().getType().getNumber());
                _exceptionString = value.getException().getException();
                break;
            case BRIDGE_GET_REPLICATOR_STATUS_INFO:
                BridgeGetReplicatorStatusInfoResponseProtocol.BridgeGetReplicatorStatusInfoResponse getReplicatorStatusInfoResult
                        = value.getBridgeGetReplicatorStatusInfoResponse();
                _value = getReplicatorStatusInfoResult.getSerializedInfo().toByteArray();
                break;
            case BRIDGE_REPLICATOR_STATUS_EVENT:
                // Maps the event type number onto BridgeReplicatorRole, which is read back through
                // getBridgeReplicatorRole.
                _bridgeReplicatorRoleEvent = BridgeReplicatorRole.forValue(
                        value.getBridgeReplicatorStatusEventResponse().getReplicatorEventType());
                break;
            default:
                break;
        }

    }

    /**
     * Advances a pair of positions: begin takes the old end, and end becomes the next delimiter
     * after it, or -1 if there is none. Example: for the string a"bc"d with delimiter " and end at
     * 1, begin becomes 1 and end becomes 4.
     */
    private void UpdateDelimIndexes(String command, char delim, RefObject<Integer> beginQuoteIndex, RefObject<Integer> endQuoteIndex) {
        // update index of beginning of the next quoted string
        beginQuoteIndex.argvalue = endQuoteIndex.argvalue;
        //update index of end of the next quoted string
        endQuoteIndex.argvalue = command.indexOf(delim, beginQuoteIndex.argvalue + 1);
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getValue() {
        return _value;
    }

    /**
     * Stores a copy, so later changes to the caller's array do not show through. A null argument
     * is ignored and the previous value is kept.
     */
    public void setValue(byte[] value) {
        if (value != null) {
            _value = new byte[value.length];
            System.arraycopy(value, 0, _value, 0, value.length);
        }
    }

    public long getRequestId() {
        return _requestId;
    }

    public String getKey() {
        return _key;
    }
    private long _requestId = -1;
    private String _type;
    private byte[] _value = null;
    private boolean _brokerReset = false;
    private String _resetConnectionIP = "";
    private String _cacheId = null;
    private HashMap _resultDic = null;
    private ArrayList _resultList = null;
    /**
     * Both defaults take the first enum constant, so a fresh response counts as that type until
     * setResult runs.
     */
    private ExceptionType _excType = ExceptionType.values()[0];
    private String _exceptionString;
    private InetAddress _ip;
    private int _port;
    private ResponseProtocol.Response.Type _responseType = ResponseProtocol.Response.Type.values()[0];
    private BridgeReplicatorRole _bridgeReplicatorRoleEvent;

    // Start-replication flag received in the bridge init response
    private boolean _startReplication;

    /**
     * Every response starts with request id 0. brokerReset and resetConnectionIP feed the
     * connection-lost error thrown by ParseResponse.
     */
    public CommandResponse(boolean brokerReset, String resetConnectionIP) {
        _requestId = 0;
        _key = null;
        _type = null;
        _value = null;
        _brokerReset = brokerReset;
        _resetConnectionIP = resetConnectionIP;
    }

    public boolean getIsBrokderReset() {
        return _brokerReset;
    }

    /**
     * An EXCEPTION response is checked before the broker-reset flag, so a response carrying both
     * throws the server's exception. Exception types outside the six listed fall through and the
     * method returns normally, as it does for any other response without a reset.
     */
    public void ParseResponse()
            throws Exception {
        if (getResponseType() == ResponseProtocol.Response.Type.EXCEPTION) {
            switch (_excType) {
                case OPERATIONFAILED:
                    throw new OperationFailedException(getExceptionString());

                case AGGREGATE:
                    throw new AggregateException(getExceptionString(), null);
                case CONFIGURATION:
                    throw new ConfigurationException(getExceptionString());
                case SECURITY:
                    // This is java.lang.SecurityException, while the other exceptions come from
                    // the runtime exceptions package.
                    throw new SecurityException(getExceptionString());
                case GENERALFAILURE:
                    throw new GeneralFailureException(getExceptionString());
                case NOTSUPPORTED:
                    throw new OperationNotSupportedException(getExceptionString());
                default:
                    break;
            }
        } else if (_brokerReset) {
            // The message ends with the reset connection IP in square brackets.
            throw new ConnectionLostException("Connection with server lost" + " [" + _resetConnectionIP + "]");
        }
    }

    /**
     * The response type, exception fields, flags, IP and port are not cleared here, so a reused
     * object keeps them until setResult overwrites them.
     */
    public void ResetResponse() {
        _requestId = -1;
        _type = "";
        _key = "";
        _value = null;
    }
}
