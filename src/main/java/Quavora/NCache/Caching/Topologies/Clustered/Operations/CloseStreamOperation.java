/*
 * Carries a key, a lock handle and an operation context as one request object that compact
 * serialization can write out and rebuild. Callers fill it through the three-argument constructor
 * or the setters. Serialize writes the three values, and Deserialize reads them back into a blank
 * instance in the same order.
 */
package Quavora.NCache.Caching.Topologies.Clustered.Operations;

import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Common.Common;

import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.IOException;

public class CloseStreamOperation implements InternalCompactSerializable {

    private String _key;
    private String _lockHandle;
    private OperationContext _operationContext;

    /**
     * Leaves all three fields null so that an empty instance can be created first and then filled
     * by Deserialize.
     */
    public CloseStreamOperation() {
    }

    public CloseStreamOperation(String key, String lockHandle, OperationContext operationContext) {
        this._key = key;
        this._lockHandle = lockHandle;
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

    public final OperationContext getOperationContext() {
        return _operationContext;
    }

    public final void setOperationContext(OperationContext value) {
        _operationContext = value;
    }

    /**
     * Reads the key, then the lock handle, then the context. This order must match Serialize
     * exactly, because the values are read by position and carry no field names.
     */
    public void Deserialize(CompactReader reader) throws IOException, ClassNotFoundException {
        setKey((String) Common.readAs(reader.ReadObject(), String.class));
        setLockHandle((String) Common.readAs(reader.ReadObject(), String.class));
        setOperationContext((OperationContext) Common.as(reader.ReadObject(), OperationContext.class));
    }

    public void Serialize(CompactWriter writer) throws IOException {
        writer.WriteObject(getKey());
        writer.WriteObject(getLockHandle());
        writer.WriteObject(getOperationContext());
    }
}
