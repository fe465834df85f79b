/*
 * Tests CacheStore, whose store takes a key, a Serializable value, an index of tag names to values
 * and an optional absolute expiry time in milliseconds. The tests check copying lookups,
 * invalidation by tags, expiry sweeps and the size bound with eldest-first eviction. They also
 * check that unserializable values are refused and that tag links survive when other entries are
 * dropped, including under concurrent stores.
 */
package no.cylatra.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CacheStoreTest
{
    /**
     * Builds an index from alternating names and values: index("user", 1) gives {user=1}, and
     * index() gives an empty map.
     */
    private static Map<String, Serializable> index(Object... namesAndValues)
    {
        Map<String, Serializable> index = new HashMap<String, Serializable>();
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            index.put((String) namesAndValues[i], (Serializable) namesAndValues[i + 1]);
        }
        return index;
    }

    @Test
    public void lookupGivesAnEqualCopy() throws Exception
    {
        CacheStore cache = new CacheStore();
        ArrayList<String> value = new ArrayList<String>();
        value.add("x");
        cache.store("k", value, index(), null);
        Object copy = cache.lookup("k");
        assertEquals(value, copy);
        // Lookup gives an equal copy rather than the stored object, and null for an unknown key.
        assertNotSame(value, copy);
        assertNull(cache.lookup("other"));
    }

    @Test
    public void invalidateByIndexRemovesOnlyTaggedEntries() throws Exception
    {
        CacheStore cache = new CacheStore();
        cache.store("a", "A", index("user", 1), null);
        cache.store("b", "B", index("user", 2), null);
        // Only the entry tagged user=1 goes; true means something was removed, and no entry has
        // group=1, hence false.
        assertTrue(cache.invalidate(index("user", 1)));
        assertNull(cache.lookup("a"));
        assertEquals("B", cache.lookup("b"));
        assertFalse(cache.invalidate(index("group", 1)));
    }

    @Test
    public void invalidateWithEmptyMapClearsEverything() throws Exception
    {
        CacheStore cache = new CacheStore();
        cache.store("a", "A", index("user", 1), null);
        cache.store("b", "B", index(), null);
        // An empty index removes every entry, tagged or not; the Injector passes such a map for
        // InvalidateCaches.
        assertTrue(cache.invalidate(index()));
        assertNull(cache.lookup("a"));
        assertNull(cache.lookup("b"));
    }

    @Test
    public void flushClearsEntries() throws Exception
    {
        CacheStore cache = new CacheStore();
        cache.store("a", "A", index("user", 1), null);
        cache.flush();
        assertNull(cache.lookup("a"));
    }

    @Test
    public void invalidateExpiredDropsOnlyEntriesPastTheirExpiry() throws Exception
    {
        CacheStore cache = new CacheStore();
        long now = System.currentTimeMillis();
        // Expiry is an absolute time: one second ago has passed, sixty seconds ahead has not.
        cache.store("past", "P", index(), now - 1000);
        cache.store("ahead", "A", index(), now + 60000);
        cache.invalidateExpired();
        assertNull(cache.lookup("past"));
        assertEquals("A", cache.lookup("ahead"));
    }

    @Test
    public void boundEvictsTheEldestEntry() throws Exception
    {
        CacheStore cache = new CacheStore(2);
        cache.store("a", "A", index(), null);
        cache.store("b", "B", index(), null);
        // With a bound of 2 the third store evicts a, the first one stored.
        cache.store("c", "C", index(), null);
        assertNull(cache.lookup("a"));
        assertEquals("B", cache.lookup("b"));
        assertEquals("C", cache.lookup("c"));
    }

    @Test
    public void unserializableValueThrowsAndIsNotStored() throws Exception
    {
        CacheStore cache = new CacheStore();
        ArrayList<Object> value = new ArrayList<Object>();
        // A plain Object is not serializable, so storing the list fails with IOException and
        // leaves no entry.
        value.add(new Object());
        try
        {
            cache.store("k", value, index(), null);
            fail();
        }
        catch (IOException expected)
        {
        }
        assertNull(cache.lookup("k"));
    }

    @Test
    public void toStringReportsTheBound()
    {
        assertTrue(new CacheStore(100).toString().contains("Max objects: 100\n"));
    }

    @Test
    public void invalidateUsesEveryIndex() throws Exception
    {
        CacheStore cache = new CacheStore();
        cache.store("a", "A", index("user", 1), null);
        cache.store("b", "B", index("group", 2), null);
        // An entry goes if it matches any tag in the map; afterwards nothing is tagged user=1, so
        // the next call gives false.
        assertTrue(cache.invalidate(index("user", 1, "group", 2)));
        assertNull(cache.lookup("a"));
        assertNull(cache.lookup("b"));
        assertFalse(cache.invalidate(index("user", 1)));
    }

    @Test
    public void droppingAnEntryKeepsOthersWithTheSameIndexValueLinked() throws Exception
    {
        CacheStore evicting = new CacheStore(2);
        evicting.store("a", "A", index("user", 1), null);
        evicting.store("b", "B", index("user", 1), null);
        // Storing c past the bound of 2 evicts a, which shared user=1 with b; b must still be
        // found by that tag.
        evicting.store("c", "C", index("x", 1), null);
        evicting.invalidate(index("user", 1));
        assertNull(evicting.lookup("b"));

        CacheStore invalidating = new CacheStore();
        invalidating.store("a", "A", index("user", 1, "group", 2), null);
        invalidating.store("b", "B", index("group", 2), null);
        // Dropping a removes it under both its tags, but b must stay linked to group=2.
        invalidating.invalidate(index("user", 1));
        assertEquals("B", invalidating.lookup("b"));
        invalidating.invalidate(index("group", 2));
        assertNull(invalidating.lookup("b"));
    }

    @Test
    public void concurrentStoresAndSweepsKeepEveryIndexLink() throws Exception
    {
        // The bound of 100000 exceeds the 20000 entries stored, so no eviction interferes.
        final CacheStore cache = new CacheStore(100000);
        final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread[] storers = new Thread[2];
        for (int t = 0; t < storers.length; t++)
        {
            final String thread = t + ":";
            storers[t] = new Thread()
            {
                public void run()
                {
                    try
                    {
                        for (int i = 0; i < 10000; i++)
                        {
                            // Thread 0 stores keys 0:i and thread 1 keys 1:i, both tagged user=i.
                            cache.store(thread + i, "V", index("user", i), null);
                        }
                    }
                    catch (Throwable e)
                    {
                        failures.add(e);
                    }
                }
            };
            storers[t].start();
        }
        while (storers[0].isAlive() || storers[1].isAlive())
        {
            // Sweeps run while the stores are under way, so the sweep races the index updates.
            cache.invalidateExpired();
            Thread.yield();
        }
        // Thread exceptions are collected here, since a throw inside a thread would not fail the
        // test.
        assertEquals(Collections.emptyList(), failures);
        for (int i = 0; i < 10000; i++)
        {
            // Invalidating user=i must reach both threads' entries for i.
            cache.invalidate(index("user", i));
            assertNull(cache.lookup("0:" + i));
            assertNull(cache.lookup("1:" + i));
        }
    }
}
