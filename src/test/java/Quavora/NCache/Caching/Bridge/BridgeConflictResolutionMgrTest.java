/*
 * Tests how the bridge conflict resolution manager chooses between a stored and an incoming entry,
 * and how it validates its configuration. With no custom resolver, the operation timestamps
 * decide: an incoming stamp that is newer or equal replaces the stored entry, and an older one
 * keeps it. Values are decompressed according to each entry's flag, so bytes that are wrongly
 * flagged make Resolve fail. The helpers build a context with a logger and a local root cache,
 * entries with a chosen flag and stamp, and resolver property maps.
 */
package Quavora.NCache.Caching.Bridge;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.UserBinaryObject;
import Quavora.NCache.Caching.Topologies.CacheBase;
import Quavora.NCache.Caching.Topologies.Local.LocalCache;
import Quavora.NCache.Common.CompressionUtil;
import Quavora.NCache.Common.Logger.StreamLogger;
import Quavora.NCache.Common.Stats.HPTime;

import com.quavora.ncache.runtime.bridge.BridgeItemOpCodes;
import com.quavora.ncache.runtime.exceptions.ConfigurationException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.runtime.exceptions.OperationNotSupportedException;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import static com.quavora.ncache.runtime.bridge.ResolutionAction.KeepOldEntry;
import static com.quavora.ncache.runtime.bridge.ResolutionAction.ReplaceWithNewEntry;

class BridgeConflictResolutionMgrTest
{
    private static final HPTime EARLY = new HPTime();

    /**
     * LATE comes from a clock whose base time is moved forward by 60000, so it compares as later
     * than EARLY in every test.
     */
    private static final HPTime LATE = Later();

    @Test
    void ConfiguredManagerLetsTheNewerIncomingEntryReplaceTheStoredOne() throws Exception
    {
        // Properties(false, null) is a complete configuration with the custom resolver disabled,
        // so the timestamps decide.
        BridgeConflictResolutionMgr mgr = new BridgeConflictResolutionMgr(NewContext(), Properties(false, null));
        // The stored value is gzip bytes inside a callback entry and flagged compressed, while the
        // incoming value is plain bytes and unflagged; resolution must handle both.
        CacheEntry stored = Entry(new CallbackEntry(new UserBinaryObject(Gzip("stored"))), true, EARLY);
        CacheEntry incoming = Entry(new UserBinaryObject("incoming".getBytes()), false, LATE);

        assertEquals(ReplaceWithNewEntry, mgr.Resolve("key", stored, incoming, BridgeItemOpCodes.Update).getResolutionAction());
        mgr.dispose();
    }

    @Test
    void OlderIncomingKeepsTheStoredEntryAndEqualStampsReplaceIt() throws Exception
    {
        BridgeConflictResolutionMgr mgr = new BridgeConflictResolutionMgr(NewContext());
        CacheEntry early = Entry(null, false, EARLY);
        CacheEntry late = Entry(null, false, LATE);

        // The entry stored late is kept against an incoming entry stamped early.
        assertEquals(KeepOldEntry, mgr.Resolve("key", late, early, BridgeItemOpCodes.Update).getResolutionAction());
        // Equal stamps resolve in favour of the incoming entry.
        assertEquals(ReplaceWithNewEntry, mgr.Resolve("key", early, Entry(null, false, EARLY), BridgeItemOpCodes.Update).getResolutionAction());
        mgr.dispose();
    }

    @Test
    void ValuesAreDecompressedByTheEntrysFlag() throws Exception
    {
        CacheEntry entry = Entry(null, true, EARLY);
        // The flag alone drives decompression. With COMPRESSED set, the gzip bytes are inflated;
        // with a new entry's flag, the plain bytes come back unchanged.
        assertArrayEquals("value".getBytes(), (byte[]) CompressionUtil.Decompress(Gzip("value"), entry.getFlag()));
        assertArrayEquals("value".getBytes(), (byte[]) CompressionUtil.Decompress("value".getBytes(), new CacheEntry(null).getFlag()));

        // Bytes flagged compressed that are not fail the resolution; unflagged they pass.
        BridgeConflictResolutionMgr mgr = new BridgeConflictResolutionMgr(NewContext());
        CacheEntry plain = Entry(new UserBinaryObject("plain".getBytes()), false, LATE);
        assertNotNull(mgr.Resolve("key", Entry(null, false, EARLY), plain, BridgeItemOpCodes.Update));
        CacheEntry flagged = Entry(new UserBinaryObject("plain".getBytes()), true, LATE);
        // Bytes flagged compressed but not in gzip form make Resolve throw
        // OperationFailedException.
        assertThrows(OperationFailedException.class, () -> mgr.Resolve("key", Entry(null, false, EARLY), flagged, BridgeItemOpCodes.Update));
        mgr.dispose();
    }

    @Test
    void EachMissingKeyIsRefusedWithItsMessage()
    {
        // Each row names the one key removed from an otherwise complete map and the exact message
        // the constructor must give.
        String[][] cases = {
            {"assembly-name", "Missing assembly name for conflict-resolver option"},
            {"class-name", "Missing class name for conflict-resolver option"},
            {"enabled", "Missing enabled/Disabled flag for conflict-resolver option"},
            {"deserialize", "Missing deserialize value flag for conflict-resolver option"}};
        for (String[] c : cases)
        {
            // A new map is built each round, so only one key is missing at a time.
            HashMap properties = Properties(false, null);
            properties.remove(c[0]);
            ConfigurationException e = assertThrows(ConfigurationException.class, () -> new BridgeConflictResolutionMgr(NewContext(), properties));
            assertEquals(c[1], e.getMessage());
        }
    }

    @Test
    void EnabledResolversAreRefused()
    {
        // With the resolver enabled, a missing full name, or a name ending in .dll or .exe, is
        // refused with an UnsupportedOperationException as the cause.
        for (String fullName : new String[] {null, "Resolver.dll", "Resolver.exe"})
        {
            ConfigurationException e = assertThrows(ConfigurationException.class, () -> new BridgeConflictResolutionMgr(NewContext(), Properties(true, fullName)));
            assertInstanceOf(UnsupportedOperationException.class, e.getCause());
        }

        // A Java resolver meets the licence check, which no configuration passes.
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> new BridgeConflictResolutionMgr(NewContext(), Properties(true, "resolver.jar")));
        assertInstanceOf(OperationNotSupportedException.class, e.getCause());
    }

    private static HashMap Properties(boolean enabled, String fullName)
    {
        // The four required keys are always present. full-name is added only when given, so
        // passing null tests its absence.
        HashMap properties = new HashMap();
        properties.put("assembly-name", "resolver.jar");
        properties.put("class-name", "custom.Resolver");
        properties.put("enabled", Boolean.toString(enabled));
        properties.put("deserialize", "true");
        if (fullName != null)
        {
            properties.put("full-name", fullName);
        }
        return properties;
    }

    /**
     * A context as a cache makes it: a logger, its scheduler and the cache as root.
     */
    private static CacheRuntimeContext NewContext()
    {
        CacheRuntimeContext context = new CacheRuntimeContext();
        context.setNCacheLog(new StreamLogger(System.out, true, false));
        // The local cache is built over the same context, named, and then stored in that context
        // as its root.
        CacheBase root = new LocalCache(new HashMap(), null, new HashMap(), null, context, null);
        root.setName("bridgeCache");
        context.setCacheRoot(root);
        return context;
    }

    private static CacheEntry Entry(Object value, boolean compressed, HPTime stamp)
    {
        CacheEntry entry = new CacheEntry(value);
        // The flag data is overwritten with either COMPRESSED or 0, so no other flag bits remain
        // set.
        entry.getFlag().setData(compressed ? CompressionUtil.COMPRESSED : 0);
        entry.setBridgeOpTimeStamp(stamp);
        return entry;
    }

    private static HPTime Later()
    {
        HPTime clock = new HPTime();
        clock.setBaseTime(60000);
        return clock.getCurrentTime();
    }

    private static byte[] Gzip(String text) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The gzip stream is closed by try-with-resources before the bytes are read, so its
        // trailer is written.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes))
        {
            out.write(text.getBytes());
        }
        return bytes.toByteArray();
    }
}
