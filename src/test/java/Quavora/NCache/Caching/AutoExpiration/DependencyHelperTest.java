/*
 * Tests the two-way conversion between runtime cache dependency trees and server expiration hints.
 * GetExpirationHint flattens a tree into one hint or an aggregate of hints, optionally with an
 * absolute date or a sliding span. GetCacheDependency turns a hint back into a dependency tree and
 * writes any fixed or idle expiration into the two RefObject out arguments. The Leaves helper
 * describes each runtime leaf as a string in depth-first order, so trees built in either direction
 * can be compared leaf by leaf.
 */
package Quavora.NCache.Caching.AutoExpiration;

import com.quavora.ncache.runtime.dependencies.CacheDependency;
import com.quavora.ncache.runtime.dependencies.DBCacheDependency;
import com.quavora.ncache.runtime.dependencies.DBDependencyFactory;
import com.quavora.ncache.runtime.dependencies.OracleCmdParams;
import com.quavora.ncache.runtime.dependencies.OracleCommandType;
import com.quavora.ncache.runtime.dependencies.OracleParameterDirection;
import com.quavora.ncache.runtime.util.TimeSpan;
import org.junit.jupiter.api.Test;
import tangible.RefObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DependencyHelperTest
{
    /**
     * Every key and file dependency shares this start time, so leaf descriptions built from
     * getStartAfterTicks can be compared across conversions.
     */
    private static final Date START = new Date(1700000000123L);
    /**
     * These are the out arguments for GetCacheDependency, new for each test instance; they stay
     * null unless a fixed or idle expiration is found.
     */
    private final RefObject<Date> _abs = new RefObject<Date>(null);
    private final RefObject<TimeSpan> _sliding = new RefObject<TimeSpan>(null);

    private static CacheDependency Key(String... keys)
    {
        return new com.quavora.ncache.runtime.dependencies.KeyDependency(keys, START);
    }

    private static CacheDependency File(String name)
    {
        return new com.quavora.ncache.runtime.dependencies.FileDependency(new String[] {name}, START);
    }

    /**
     * Builds an Oracle dependency whose three parameters are inserted as z, a, m, out of
     * alphabetical order, so the tests can see whether insertion order survives.
     */
    private static CacheDependency Oracle()
    {
        LinkedHashMap<String, OracleCmdParams> params = new LinkedHashMap<String, OracleCmdParams>();
        for (String name : new String[] {"z", "a", "m"})
        {
            OracleCmdParams p = new OracleCmdParams();
            p.setType("VARCHAR");
            p.setValue(name + "1");
            // Each direction is taken from the enum by position as the map grows. The parameters
            // get values()[1], [2] and [3], which the assertions expect to be Output, InputOutput
            // and ReturnValue.
            p.setDirection(OracleParameterDirection.values()[params.size() + 1]);
            params.put(name, p);
        }
        return new com.quavora.ncache.runtime.dependencies.OracleCacheDependency("ora", "select 1", OracleCommandType.StoredProcedure, params);
    }

    /** The leaves of a runtime dependency tree, described in order. */
    private static List<String> Leaves(CacheDependency d, List<String> out)
    {
        // Concrete leaf types are tested first. Anything else is treated as a container, and its
        // children are visited in list order, which gives a depth-first sequence.
        if (d instanceof com.quavora.ncache.runtime.dependencies.KeyDependency k)
        {
            out.add("key" + Arrays.toString(k.getCacheKeys()) + k.getStartAfterTicks());
        }
        else if (d instanceof com.quavora.ncache.runtime.dependencies.FileDependency f)
        {
            out.add("file" + Arrays.toString(f.getFileNames()) + f.getStartAfterTicks());
        }
        else if (d instanceof DBCacheDependency db)
        {
            out.add(db.getDBDependencyType() + db.getConnectionString() + db.getPrimaryKey());
        }
        else if (d instanceof com.quavora.ncache.runtime.dependencies.OracleCacheDependency o)
        {
            // Parameters are appended in the map's iteration order, so two descriptions match only
            // if both maps iterate alike.
            StringBuilder s = new StringBuilder(o.getConnectionString() + o.getCommandText() + o.getCommandType());
            o.getCommandParams().forEach((n, p) -> s.append(n + p.getType() + p.getValue() + p.getDirection()));
            out.add(s.toString());
        }
        else
        {
            d.getDependencies().forEach(c -> Leaves(c, out));
        }
        return out;
    }

    @Test
    void DependencyTreeToHintAndBackKeepsItsLeaves() throws Exception
    {
        // The root holds a key dependency, a nested dependency with a file and an OLE DB row, and
        // an Oracle dependency. The depth-first leaves are therefore key, file, OLE DB, Oracle.
        CacheDependency tree = new CacheDependency(null, null, Key("k1", "k2"));
        CacheDependency inner = new CacheDependency(null, null, File("f.txt"));
        inner.getDependencies().add(DBDependencyFactory.CreateOleDbCacheDependency("ole", "row1"));
        tree.getDependencies().add(inner);
        tree.getDependencies().add(Oracle());

        // Flattened into one aggregate of the four leaves.
        ExpirationHint[] hints = ((AggregateExpirationHint) DependencyHelper.GetExpirationHint(tree)).getHints();
        assertEquals(4, hints.length);
        OracleCacheDependency ora = (OracleCacheDependency) hints[3];
        // The keys must come back as z, a, m, so the converted parameter map keeps insertion order
        // rather than sorting.
        assertEquals(List.of("z", "a", "m"), new ArrayList<>(ora.getCommandParams().keySet()));
        // On the hint side a direction is a number. "a" was given values()[2], and 2 is expected,
        // so the ordinal is carried over.
        assertEquals(2, ora.getCommandParams().get("a").getDirection());

        // Converting back gives a flat list of four dependencies rather than the original nesting,
        // but the same leaves in the same order.
        CacheDependency back = DependencyHelper.GetCacheDependency(DependencyHelper.GetExpirationHint(tree), _abs, _sliding);
        assertEquals(4, back.getDependencies().size());
        assertEquals(Leaves(tree, new ArrayList<>()), Leaves(back, new ArrayList<>()));
        assertTrue(Leaves(back, new ArrayList<>()).get(3).endsWith("zVARCHARz1OutputaVARCHARa1InputOutputmVARCHARm1ReturnValue"));
        // The tree held no time hints, so both out arguments stay null.
        assertNull(_abs.argvalue);
        assertNull(_sliding.argvalue);
    }

    @Test
    void NestedAggregatesStayNestedAndTimeHintsGoToTheOutArguments()
    {
        // The hints are built directly here. The outer aggregate holds a key, an inner aggregate
        // of a file plus a fixed expiration, and an idle expiration of 5000.
        AggregateExpirationHint inner = new AggregateExpirationHint();
        inner.Add(new FileDependency(new String[] {"f.txt"}, START));
        inner.Add(new FixedExpiration(START, START.getTime()));
        AggregateExpirationHint outer = new AggregateExpirationHint();
        outer.Add(new KeyDependency(new String[] {"k"}, START));
        outer.Add(inner);
        outer.Add(new IdleExpiration(new TimeSpan(5000)));

        CacheDependency dep = DependencyHelper.GetCacheDependency(outer, _abs, _sliding);
        List<CacheDependency> children = dep.getDependencies();
        // Only two children come back. The idle hint moves into the sliding out argument and the
        // inner fixed hint into the absolute one, while the inner aggregate stays nested.
        assertEquals(2, children.size());
        assertEquals(List.of("key[k]" + START.getTime()), Leaves(children.get(0), new ArrayList<>()));
        assertEquals(List.of("file[f.txt]" + START.getTime()), Leaves(children.get(1).getDependencies().get(0), new ArrayList<>()));
        // START.getTime() was passed as the fixed expiration's ticks, and the absolute argument
        // comes back equal to START.
        assertEquals(START, _abs.argvalue);
        assertEquals(5000, _sliding.argvalue.getTotalMiliSeconds());
        // A file depends on the local node, and so does an aggregate holding one.
        assertFalse(outer.getIsRoutable());
        // On its own, the key hint at index 0 is routable; only the aggregate takes on the file's
        // local dependence.
        assertTrue(outer.getHints()[0].getIsRoutable());
    }

    @Test
    void OneHintIsUnwrappedAndNothingGivesNull()
    {
        // A single SQL dependency converts to a lone Sql7CacheDependency, not to an aggregate of
        // one.
        CacheDependency sql = new CacheDependency(null, null, new DBCacheDependency(DBCacheDependency.DBDependencyType.SqlCacheDependency, "sql", "pk"));
        Sql7CacheDependency hint = (Sql7CacheDependency) DependencyHelper.GetExpirationHint(sql);
        assertEquals("sql", hint.getConnectionString());
        assertEquals("pk", hint.getPrimaryKey());
        // An empty dependency gives no hint at all, and a null hint gives no dependency.
        assertNull(DependencyHelper.GetExpirationHint(new CacheDependency()));
        assertNull(DependencyHelper.GetCacheDependency(null, _abs, _sliding));
    }

    @Test
    void AbsoluteDateWinsOverSlidingAndMergesWithDependencies() throws Exception
    {
        TimeSpan fiveSeconds = new TimeSpan(5000);
        // Given both an absolute date and a sliding span, only a fixed expiration comes back and
        // the span is dropped.
        FixedExpiration fixed = (FixedExpiration) DependencyHelper.GetExpirationHint(null, START, fiveSeconds);
        assertNull(DependencyHelper.GetCacheDependency(fixed, _abs, _sliding));
        assertEquals(START, _abs.argvalue);
        assertNull(_sliding.argvalue);

        assertInstanceOf(IdleExpiration.class, DependencyHelper.GetExpirationHint(null, null, fiveSeconds));
        assertNull(DependencyHelper.GetExpirationHint(null, null, null));

        // With an absolute date, the fixed hint is placed before the dependency's hint.
        ExpirationHint[] timeFirst = ((AggregateExpirationHint) DependencyHelper.GetExpirationHint(Key("k"), START, null)).getHints();
        assertInstanceOf(FixedExpiration.class, timeFirst[0]);
        assertInstanceOf(KeyDependency.class, timeFirst[1]);

        CacheDependency two = new CacheDependency(null, null, Key("k"));
        two.getDependencies().add(File("f"));
        // With a sliding span, the idle hint is appended after the two dependency hints, which
        // makes three entries.
        ExpirationHint[] timeLast = ((AggregateExpirationHint) DependencyHelper.GetExpirationHint(two, null, fiveSeconds)).getHints();
        assertEquals(3, timeLast.length);
        assertInstanceOf(IdleExpiration.class, timeLast[2]);
    }
}
