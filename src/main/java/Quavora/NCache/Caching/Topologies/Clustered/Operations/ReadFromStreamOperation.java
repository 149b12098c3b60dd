/*
 * Bundles a key, a lock handle, a read offset, a read length and an operation context into one
 * request that compact serialization can write and rebuild. Callers set the values through the
 * constructor or the setters. Serialize emits them in a fixed order, and Deserialize restores them
 * in that order onto a blank instance.
 */
package Quavora.NCache.Caching.Topologies.Clustered.Operations;

import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Common.Common;

import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.IOException;

public class ReadFromStreamOperation implements InternalCompactSerializable {

    private String _key;
    private String _lockHandle;
    private int _offset;
    private int _length;
    private OperationContext _operationContext;

    /**
     * The references start null and both ints start at 0 until Deserialize or the setters assign
     * them.
     */
    public ReadFromStreamOperation() {
    }

    public ReadFromStreamOperation(String key, String lockHandle, int offset, int length, OperationContext operationContext) {
        this._key = key;
        this._lockHandle = lockHandle;
        this._offset = offset;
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

    public final int getOffset() {
        return _offset;
    }

    public final void setOffset(int value) {
        _offset = value;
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
     * The offset and the length are both untagged Int32 values read back to back. Swapping their
     * order here or in Serialize would not fail but would silently exchange them: an offset of 100
     * and a length of 20 would arrive as an offset of 20 and a length of 100.
     */
    public void Deserialize(CompactReader reader) throws IOException, ClassNotFoundException {
        setKey((String) Common.readAs(reader.ReadObject(), String.class));
        setLockHandle((String) Common.readAs(reader.ReadObject(), String.class));
        setOffset(reader.ReadInt32());
        setLength(reader.ReadInt32());
        setOperationContext((OperationContext) Common.as(reader.ReadObject(), OperationContext.class));
    }

    public void Serialize(CompactWriter writer) throws IOException {
        writer.WriteObject(getKey());
        writer.WriteObject(getLockHandle());
        writer.Write(getOffset());
        writer.Write(getLength());
        writer.WriteObject(getOperationContext());
    }
}
