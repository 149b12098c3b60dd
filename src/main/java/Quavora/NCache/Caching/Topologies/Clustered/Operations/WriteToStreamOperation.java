/*
 * Carries the arguments for writing data into a stream on a cached key: the key, a lock handle, a
 * VirtualArray buffer, source and destination offsets, a length and an operation context. Values
 * arrive through the constructor or the setters. Serialize writes them in a fixed sequence, and
 * Deserialize reads the same sequence back into a blank instance. The buffer travels as an object,
 * while the three positions and sizes travel as plain Int32 values.
 */
package Quavora.NCache.Caching.Topologies.Clustered.Operations;

import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Common.Common;
import Quavora.NCache.Common.DataStructures.VirtualArray;

import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.IOException;

public class WriteToStreamOperation implements InternalCompactSerializable {

    private String _key;
    private String _lockHandle;
    private VirtualArray _vBuffer;
    private int _srcOffset;
    private int _dstOffset;
    private int _length;
    private OperationContext _operationContext;

    /**
     * Leaves the references null and the three ints at 0 so that Deserialize can fill a freshly
     * created instance.
     */
    public WriteToStreamOperation() {
    }

    public WriteToStreamOperation(String key, String lockHandle, VirtualArray vBuffer, int srcOffset, int dstOffset, int length, OperationContext operationContext) {
        this._key = key;
        this._lockHandle = lockHandle;
        this._vBuffer = vBuffer;
        this._srcOffset = srcOffset;
        this._dstOffset = dstOffset;
        this._length = length;
        this._operationContext = operationContext;
    }

    public final String getKey() {
        return _key;
    }

    public final void setKey(String value) {
        _key = value;
    }

    public final String getLockHandle() {
        return _lockHandle;
    }

    public final void setLockHandle(String value) {
        _lockHandle = value;
    }

    public final VirtualArray getBuffer() {
        return _vBuffer;
    }

    public final void setBuffer(VirtualArray value) {
        _vBuffer = value;
    }

    public final int getSrcOffset() {
        return _srcOffset;
    }

    public final void setSrcOffset(int value) {
        _srcOffset = value;
    }

    public final int getDstOffset() {
        return _dstOffset;
    }

    public final void setDstOffset(int value) {
        _dstOffset = value;
    }

    public final int getLength() {
        return _length;
    }

    public final void setLength(int value) {
        _length = value;
    }

    public final OperationContext getOperationContext() {
        return _operationContext;
    }

    public final void setOperationContext(OperationContext value) {
        _operationContext = value;
    }

    /**
     * Reading order must match Serialize: key, lock handle, buffer, source offset, destination
     * offset, length, context. The three ints carry no tags, so reordering them on one side only
     * would swap values without any error. For example, a source offset of 0 and a destination
     * offset of 512 would arrive reversed.
     */
    public void Deserialize(CompactReader reader) throws IOException, ClassNotFoundException {
        setKey((String) Common.readAs(reader.ReadObject(), String.class));
        setLockHandle((String) Common.readAs(reader.ReadObject(), String.class));
        setBuffer((VirtualArray) Common.as(reader.ReadObject(), VirtualArray.class));
        setSrcOffset(reader.ReadInt32());
        setDstOffset(reader.ReadInt32());
        setLength(reader.ReadInt32());
        setOperationContext((OperationContext) Common.as(reader.ReadObject(), OperationContext.class));
    }

    /**
     * Uses Write for the three ints so that each pairs with one of the ReadInt32 calls in
     * Deserialize, in the same position.
     */
    public void Serialize(CompactWriter writer) throws IOException {
        writer.WriteObject(getKey());
        writer.WriteObject(getLockHandle());
        writer.WriteObject(getBuffer());
        writer.Write(getSrcOffset());
        writer.Write(getDstOffset());
        writer.Write(getLength());
        writer.WriteObject(getOperationContext());
    }
}
