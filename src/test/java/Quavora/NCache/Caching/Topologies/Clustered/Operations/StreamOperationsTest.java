/*
 * Checks that each clustered stream operation keeps its fields through a compact binary round
 * trip. RoundTrip serializes an operation to a byte buffer and reads it back as the same type.
 * AssertCommon checks the key, lock handle and operation type that every operation shares. An
 * empty open operation is checked as well, for what its unset fields become.
 */
package Quavora.NCache.Caching.Topologies.Clustered.Operations;

import Quavora.NCache.Caching.AutoExpiration.FixedExpiration;
import Quavora.NCache.Caching.EvictionPolicies.EvictionHint;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Common.DataStructures.VirtualArray;
import Quavora.NCache.Common.Enum.StreamModes;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;
import org.junit.jupiter.api.Test;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class StreamOperationsTest
{
    /**
     * One shared context that holds only the operation type, which every operation must carry
     * back.
     */
    private static final OperationContext CONTEXT = new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation);

    @SuppressWarnings("unchecked")
    private static <T> T RoundTrip(T operation) throws Exception
    {
        // The cast is unchecked, so a wrong type shows up only where the caller assigns the
        // result.
        return (T) CompactBinaryFormatter.fromByteBuffer(CompactBinaryFormatter.toByteBuffer(operation, ""), null);
    }

    private static void AssertCommon(String key, String lockHandle, OperationContext context)
    {
        assertEquals("key", key);
        assertEquals("lock", lockHandle);
        assertEquals(OperationContextOperationType.CacheOperation, context.GetValueByField(OperationContextFieldName.OperationType));
    }

    @Test
    void EveryStreamOperationKeepsItsFields() throws Exception
    {
        CloseStreamOperation close = RoundTrip(new CloseStreamOperation("key", "lock", CONTEXT));
        AssertCommon(close.getKey(), close.getLockHandle(), close.getOperationContext());

        GetStreamLengthOperation length = RoundTrip(new GetStreamLengthOperation("key", "lock", CONTEXT));
        AssertCommon(length.getKey(), length.getLockHandle(), length.getOperationContext());

        // Offset 100 and length 10 differ, so a mix-up between the two fields would be seen.
        ReadFromStreamOperation read = RoundTrip(new ReadFromStreamOperation("key", "lock", 100, 10, CONTEXT));
        AssertCommon(read.getKey(), read.getLockHandle(), read.getOperationContext());
        assertEquals(100, read.getOffset());
        assertEquals(10, read.getLength());

        // Source offset 7, destination offset 512 and length 3 are all different, and the buffer
        // holds three bytes, so each field is checked on its own.
        WriteToStreamOperation write = RoundTrip(new WriteToStreamOperation("key", "lock", new VirtualArray(new byte[] {1, 2, 3}), 7, 512, 3, CONTEXT));
        AssertCommon(write.getKey(), write.getLockHandle(), write.getOperationContext());
        assertArrayEquals(new byte[] {1, 2, 3}, write.getBuffer().getBaseArray());
        assertEquals(7, write.getSrcOffset());
        assertEquals(512, write.getDstOffset());
        assertEquals(3, write.getLength());

        Date at = new Date(1700000000123L);
        // The open operation also carries a mode, group and subgroup, a fixed expiration whose
        // ticks are the date's milliseconds, and an eviction hint that only needs to come back
        // non-null.
        OpenStreamOperation open = RoundTrip(new OpenStreamOperation("key", "lock", StreamModes.Write, "group", "sub", new FixedExpiration(at, at.getTime()), new EvictionHint(), CONTEXT));
        AssertCommon(open.getKey(), open.getLockHandle(), open.getOperationContext());
        assertEquals(StreamModes.Write, open.getMode());
        assertEquals("group", open.getGroup());
        assertEquals("sub", open.getSubGroup());
        assertEquals(at.getTime(), ((FixedExpiration) open.getExpirationHint()).getTicks());
        assertNotNull(open.getEvictionHint());
    }

    @Test
    void AnEmptyOpenOperationTravelsWithTheFirstModeAndNoHints() throws Exception
    {
        OpenStreamOperation open = RoundTrip(new OpenStreamOperation());
        // An unset mode comes back as the enum's first constant, while the key, expiration hint
        // and context come back null.
        assertEquals(StreamModes.values()[0], open.getMode());
        assertNull(open.getKey());
        assertNull(open.getExpirationHint());
        assertNull(open.getOperationContext());
    }
}
