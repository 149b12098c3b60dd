/*
 * Carries one cluster call: the receiver switches on the integer code and casts the operand to the
 * type that code expects.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import java.io.Serializable;

/**
 * A message between cluster members: an operation code (ClusterCacheBase.OpCodes) and its operand.
 */
public class Function implements Serializable
{
    private final int _opcode;
    private final Object _operand;

    public Function(int opcode, Object operand)
    {
        _opcode = opcode;
        // Serializable so ClusterService can copy it; the operand must be Serializable as well, or
        // the send fails.
        _operand = operand;
    }

    public final int getOpcode()
    {
        return _opcode;
    }

    public final Object getOperand()
    {
        return _operand;
    }
}
