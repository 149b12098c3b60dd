/*
 * Packages the arguments for opening a stream on a cached key: the key, a stream mode, group and
 * subgroup names, expiration and eviction hints, a lock handle and an operation context. The
 * object is filled through the eight-argument constructor or the setters. Serialize writes the
 * fields as a fixed sequence, and Deserialize rebuilds them on a blank instance in that same
 * sequence. The mode is the only field sent as a plain integer rather than as an object.
 */
package Quavora.NCache.Caching.Topologies.Clustered.Operations;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.EvictionPolicies.EvictionHint;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Common.Common;
import Quavora.NCache.Common.Enum.StreamModes;

import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.IOException;

public class OpenStreamOperation implements InternalCompactSerializable {

    private String _key;
    /**
     * Defaults to the first declared StreamModes constant, so a blank instance still holds a
     * non-null mode if it is serialized before setMode is called.
     */
    private StreamModes _mode = StreamModes.values()[0];
    private String _lockHandle;
    private String _group;
    private String _subGroup;
    private ExpirationHint _expHint;
    private EvictionHint _evictionHint;
    private OperationContext _operationContext;

    public OpenStreamOperation() {
    }

    /**
     * The parameter order differs from the wire order: lockHandle is the second argument here but
     * is written seventh by Serialize, so reordering one does not require reordering the other.
     */
    public OpenStreamOperation(String key, String lockHandle, StreamModes mode, String group, String subGroup, ExpirationHint expHint, EvictionHint evHint, OperationContext operationContext) {
        this._key = key;
        this._group = group;
        this._subGroup = subGroup;
        this._expHint = expHint;
        this._evictionHint = evHint;
        this._mode = mode;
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

    public final StreamModes getMode() {
        return _mode;
    }

    public final void setMode(StreamModes value) {
        _mode = value;
    }

    public final String getGroup() {
        return _group;
    }

    public final void setGroup(String value) {
        _group = value;
    }

    public final String getSubGroup() {
        return _subGroup;
    }

    public final void setSubGroup(String value) {
        _subGroup = value;
    }

    public final ExpirationHint getExpirationHint() {
        return _expHint;
    }

    public final void setExpirationHint(ExpirationHint value) {
        _expHint = value;
    }

    public final EvictionHint getEvictionHint() {
        return _evictionHint;
    }

    public final void setEvictionHint(EvictionHint value) {
        _evictionHint = value;
    }

    public final OperationContext getOperationContext() {
        return _operationContext;
    }

    public final void setOperationContext(OperationContext value) {
        _operationContext = value;
    }

    /**
     * Field order must mirror Serialize: key, mode, group, subgroup, expiration hint, eviction
     * hint, lock handle, context. The mode comes back as an Int32 and StreamModes.forValue turns
     * it into a constant, so forValue must invert the getValue used when writing.
     */
    public void Deserialize(CompactReader reader) throws IOException, ClassNotFoundException {
        setKey((String) Common.readAs(reader.ReadObject(), String.class));
        setMode(StreamModes.forValue(reader.ReadInt32()));
        setGroup((String) Common.readAs(reader.ReadObject(), String.class));
        setSubGroup((String) Common.readAs(reader.ReadObject(), String.class));
        setExpirationHint((ExpirationHint) Common.as(reader.ReadObject(), ExpirationHint.class));
        setEvictionHint((EvictionHint) Common.as(reader.ReadObject(), EvictionHint.class));
        setLockHandle((String) Common.readAs(reader.ReadObject(), String.class));
        setOperationContext((OperationContext) Common.as(reader.ReadObject(), OperationContext.class));
    }

    public void Serialize(CompactWriter writer) throws IOException {
        writer.WriteObject(getKey());
        // getMode must not return null here, since getValue is called on it directly. The integer
        // goes out through Write rather than WriteObject, which pairs with the ReadInt32 on the
        // reading side.
        int modeValue = getMode().getValue();
        writer.Write(modeValue);
        writer.WriteObject(getGroup());
        writer.WriteObject(getSubGroup());
        writer.WriteObject(getExpirationHint());
        writer.WriteObject(getEvictionHint());
        writer.WriteObject(getLockHandle());
        writer.WriteObject(getOperationContext());
    }
}
