/*
 * A map from field names to values that travels with an operation; the constructor sets the first
 * field and Add sets more. Adding a name again replaces its value, and a name never added reads as
 * null.
 */
package Quavora.NCache.Caching;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Values that travel with a cache operation, by field name.
 */
public class OperationContext implements Serializable
{
    private final HashMap<OperationContextFieldName, Object> _fieldValueTable = new HashMap<>();

    public OperationContext(OperationContextFieldName fieldName, Object fieldValue)
    {
        Add(fieldName, fieldValue);
    }

    public final void Add(OperationContextFieldName fieldName, Object fieldValue)
    {
        _fieldValueTable.put(fieldName, fieldValue);
    }

    public final Object GetValueByField(OperationContextFieldName fieldName)
    {
        return _fieldValueTable.get(fieldName);
    }
}
