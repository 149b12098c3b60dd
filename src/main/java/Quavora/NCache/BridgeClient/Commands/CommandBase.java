/*
 * Holds the state shared by all bridge commands and turns a command into the bytes sent on the
 * wire. Subclasses fill the protobuf builder _command in CreateCommand. ToByte then serializes it
 * once and caches the result in _commandBytes, so a request id set later reaches the bytes only
 * after ResetBytes. The reply is stored back on the command through setResponse. Two helpers
 * flatten tag and query maps into strings in which every item is followed by a double quote.
 */
package Quavora.NCache.BridgeClient.Commands;

import Quavora.NCache.BridgeClient.Util.Helper;

import com.quavora.ncache.common.protobuf.CommandProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class CommandBase {

    private byte[] _value = null;
    protected byte[] _commandBytes = null;
    private long requestId = -1;    // Keep a unique request id against each command
    private CommandResponse _result = null;
    public String _cacheId;
    /**
     * Written in place of null tags or null query values by the two rebuild helpers below.
     */
    public static String NC_NULL_VAL = "NLV";
    public String _bridgeId;
    public String name;
    public String key;
    public boolean isAsync = false;
    public boolean asyncCallbackSpecified = false;
    public String ipAddress = "";
    /**
     * Stays null until a subclass's CreateCommand creates it, so SerializeCommand can only run
     * after CreateCommand.
     */
    public CommandProtocol.Command.Builder _command;

    public long getRequestId() {
        return this.requestId;
    }

    public void setRequestId(long value) {
        this.requestId = value;
    }

    public CommandResponse getResponse() {
        return _result;
    }

    public final void setResponse(CommandResponse value) {
        _result = value;
    }

    public final String getKey() {

        return key;

    }

    public final byte[] getValue() {

        return _value;

    }

    public final void setValue(byte[] value) {
        _value = value;
    }

    public final String getCommandName() {
        return name;
    }

    // Layout: four 10-byte size fields (command size, data size, repeated), then command and data
    public final void ConstructCommand(String cmdString, byte[] data) {
        // Example: a 5-byte command with 300 bytes of data gives a 345-byte buffer. The text 5
        // sits at offsets 0 and 20, 300 at 10 and 30, the command starts at 40 and the data at 45,
        // and unused header bytes stay zero. Because this fills _commandBytes, a later ToByte
        // returns these bytes instead of serializing _command.
        byte[] command = Helper.ToBytes(cmdString);
        _commandBytes = new byte[40 + command.length + data.length];
        byte[] commandSize = Helper.ToBytes(new Integer(command.length).toString());
        byte[] dataSize = Helper.ToBytes(new Integer(data.length).toString());
        System.arraycopy(commandSize, 0, _commandBytes, 0, commandSize.length);
        System.arraycopy(dataSize, 0, _commandBytes, 10, dataSize.length);
        System.arraycopy(commandSize, 0, _commandBytes, 20, commandSize.length);
        System.arraycopy(dataSize, 0, _commandBytes, 30, dataSize.length);

        System.arraycopy(command, 0, _commandBytes, 40, command.length);
        System.arraycopy(data, 0, _commandBytes, 40 + command.length, data.length);

    }

    protected abstract void CreateCommand();

    /**
     * Returns the cached bytes when present; otherwise it builds and serializes the command once,
     * so repeat calls return the same array.
     */
    public final byte[] ToByte()
            throws IOException {
        if (_commandBytes == null) {
            CreateCommand();
            SerializeCommand();
        }
        return _commandBytes;
    }

    /**
     * Output is 20 zero bytes, then a 10-byte field holding the protobuf length as UTF-8 decimal
     * digits padded with zeros, then the protobuf bytes. Example: a 123-byte message gives the
     * digits 123 followed by seven zero bytes, and 153 bytes in all.
     */
    public final void SerializeCommand()
            throws IOException {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {

            byte[] serializedCommand = _command.build().toByteArray();
            byte[] discardingBuffer = new byte[20];
            stream.write(discardingBuffer);

            byte[] size = new byte[10];
            byte[] commandSize = String.valueOf(serializedCommand.length).getBytes("UTF-8");
            System.arraycopy(commandSize, 0, size, 0, commandSize.length);

            stream.write(size);
            stream.write(serializedCommand);
            _commandBytes = stream.toByteArray();

        } finally {
            stream.close();

        }

    }

    /**
     * Clearing the cache makes the next ToByte call CreateCommand again, which picks up a changed
     * request id.
     */
    public final void ResetBytes() {
        _commandBytes = null;
    }

    /**
     * Writes the type, the tag count and then each tag, each item followed by a double quote.
     * Example: type t with tags a and null gives t"2"a"NLV". A missing or non-String type is
     * formatted as the text null.
     */
    public final String RebuildCommandWithTagInfo(HashMap tagInfo) {
        StringBuilder cmdString = new StringBuilder();
        cmdString.append(String.format("%1$s\"",
                tagInfo.get("type") instanceof String ? (String) tagInfo.get("type") : null));
        ArrayList tagsList = tagInfo.get("tags-list") instanceof ArrayList ? (ArrayList) tagInfo.get("tags-list") : null;
        cmdString.append(String.format("%1$s\"", tagsList.size()));
        for (Iterator tagsEnum = tagsList.iterator(); tagsEnum.hasNext();) {
            Object tag = tagsEnum.next();
            if (tag != null) {
                cmdString.append(String.format("%1$s\"", tag));
            } else {
                cmdString.append(String.format("%1$s\"", NC_NULL_VAL));
            }

        }
        return cmdString.toString();
    }

    /**
     * For each entry, in HashMap iteration order, writes the key, the value count and then each
     * value, each followed by a double quote. Every entry value must be an ArrayList, and null
     * values become NC_NULL_VAL.
     */
    public final String RebuildCommandWithQueryInfo(HashMap queryInfo) {
        StringBuilder cmdString = new StringBuilder();
        for (Iterator queryInfoDic = queryInfo.entrySet().iterator(); queryInfoDic.hasNext();) {
            final Map.Entry<String, Object> keyVal = (Map.Entry<String, Object>) queryInfoDic.next();

            cmdString.append(String.format("%1$s\"", keyVal.getKey()));
            ArrayList values = (ArrayList) keyVal.getValue();

            cmdString.append(String.format("%1$s\"", values.size()));
            for (Iterator valuesEnum = values.iterator(); valuesEnum.hasNext();) {
                Object value = valuesEnum.next();
                if (value != null) {
                    if (value instanceof Date) {
                        cmdString.append(String.format("%1$s\"", ((Date) value).toString()));
                    } else {
                        cmdString.append(String.format("%1$s\"", value));
                    }
                } else {
                    cmdString.append(String.format("%1$s\"", NC_NULL_VAL));
                }

            }

        }
        return cmdString.toString();
    }
}
