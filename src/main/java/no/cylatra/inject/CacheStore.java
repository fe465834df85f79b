/*
 * Holds serialized copies of method results in a size-bounded LRU map keyed by cache key strings,
 * next to a secondary index from index name and index value to the cache keys stored under that
 * pair. store serializes the result and links its key under each given pair, and lookup
 * deserializes a fresh copy. invalidate with index pairs removes every key linked to any of the
 * pairs, while an empty map clears everything. invalidateExpired drops entries idle longer than
 * cacheMinutes or past their own deadline. Both maps are guarded by the lock on the synchronized
 * store wrapper, and LRU eviction unlinks evicted keys from the indexes.
 */
package no.cylatra.inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.AbstractLinkedMap;
import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Non-clustered method invocation cache.
 */
public class CacheStore implements Serializable, BeanNameAware
{
    private static Log logger = LogFactory.getLog(CacheStore.class);

    /**
     * Idle limit read by invalidateExpired; 60 minutes becomes 60 * 60 * 1000 = 3,600,000 ms
     * there.
     */
    public static final Integer DEFAULT_CACHE_MINUTES = 60;
    /**
     * Capacity given to the LRU map by the no-argument constructor.
     */
    public static final Integer DEFAULT_MAX_OBJECTS = 8192;

    private String                                         beanName;
    private Integer                                        cacheMinutes     = DEFAULT_CACHE_MINUTES;
    private Integer                                        maxObjects       = DEFAULT_MAX_OBJECTS;
    private CacheKeyGenerator                              keyGenerator;
    private CacheInterceptor                               cacheInterceptor;
    /**
     * Index name, then index value, then the set of cache keys stored under that pair; the inner
     * map with Void values serves as a set. It must only be touched while holding the lock on
     * store.
     */
    private Map<String, Map<Serializable, Map<String, Void>>> indexes;
    /**
     * Cache key to entry; the LRU order is updated by gets as well as puts.
     */
    private Map<String, CacheEntry>                        store;

    /**
     * Builds a store bounded to 8192 entries.
     */
    public CacheStore()
    {
        this(DEFAULT_MAX_OBJECTS);
    }

    /**
     * Only this argument bounds the store; setMaxObjects does not resize an existing map.
     */
    public CacheStore(Integer maxObjects)
    {
        this.maxObjects = maxObjects;
        // The LRU map is wrapped so single puts, gets and removes are synchronized; iterating it
        // still needs a lock on store, and the indexes map is only used under that same lock.
        store = Collections.synchronizedMap(new IndexedLRUMap(maxObjects));
        indexes = new HashMap<String, Map<Serializable, Map<String, Void>>>();
        keyGenerator = new DefaultCacheKeyGenerator();
    }

    /**
     * Holds the lock because calculateObjectSize iterates the store's values, which the
     * synchronized wrapper does not guard by itself.
     */
    public String toString()
    {
        synchronized (store)
        {
            StringBuilder s = new StringBuilder(beanName + "\n");
            s.append("Cache timeout: " + cacheMinutes + " minutes\n");
            s.append("Max objects: " + maxObjects + "\n");
            s.append("Current objects: " + store.size() + "\n");
            s.append("Current size: " + calculateObjectSize() + " bytes\n");
            s.append("Registered indexes: " + indexes.keySet());
            return s.toString();
        }
    }

    /**
     * Sums the serialized byte lengths of all entries, and entries that cached null add 0. The
     * caller must hold the lock on store.
     */
    private long calculateObjectSize()
    {
        long size = 0L;
        for (CacheEntry entry : store.values())
        {
            if (entry.data != null)
            {
                size += entry.data.length;
            }
        }
        return size;
    }

    /**
     * Serialization happens before the lock is taken, so an IOException from a non-serializable
     * object leaves both maps unchanged. indexEntries must not be null, because its entry set is
     * walked after the put. For example, key "k1" with indexEntries {"user"=42} ends with
     * indexes["user"][42] containing "k1".
     */
    public void store(String cacheKey, Serializable object, Map<String, Serializable> indexEntries, Long expires)
            throws IOException
    {
        CacheEntry cacheEntry = new CacheEntry();
        cacheEntry.setKey(cacheKey);
        cacheEntry.setIndexEntries(indexEntries);
        cacheEntry.setCachedObject(object);
        cacheEntry.setExpires(expires);

        synchronized (store)
        {
            // A put that finds the map full makes LRUMap evict its eldest entry through
            // IndexedLRUMap.removeLRU, which unlinks that key from the indexes while this same
            // lock is held.
            store.put(cacheKey, cacheEntry);

            for (Map.Entry<String, Serializable> indexEntry : indexEntries.entrySet())
            {
                Map<Serializable, Map<String, Void>> valuesForThisIndex = indexes.get(indexEntry.getKey());
                if (valuesForThisIndex == null)
                {
                    valuesForThisIndex = new HashMap<Serializable, Map<String, Void>>();
                    indexes.put(indexEntry.getKey(), valuesForThisIndex);
                }
                Map<String, Void> keysForThisValue = valuesForThisIndex.get(indexEntry.getValue());
                if (keysForThisValue == null)
                {
                    keysForThisValue = new HashMap<String, Void>();
                    valuesForThisIndex.put(indexEntry.getValue(), keysForThisValue);
                }
                // The null value is only a placeholder; the key set is what is read back.
                keysForThisValue.put(cacheKey, null);
            }
        }
    }

    /**
     * The get moves the entry to the most recently used position. Deserialization runs outside the
     * lock and returns a new object on each hit, and null is returned both for a miss and for a
     * cached null.
     */
    public Object lookup(String key) throws ClassNotFoundException, IOException
    {
        CacheEntry entry = store.get(key);
        if (entry != null)
        {
            logger.debug(beanName + " hit: " + key);
            return entry.getCachedObject();
        }
        else
        {
            logger.debug(beanName + " miss: " + key);
            return null;
        }
    }

    /**
     * Invalidate cache entries using the specified indexes
     *
     * @param invalidateIndexes invalidate using this
     * @return true if cache entries were invalidated, otherwise false
     */
    public boolean invalidate(Map<String, Serializable> invalidateIndexes)
    {
        // An empty map is the signal to drop every entry together with the whole index.
        if (invalidateIndexes.isEmpty())
        {
            logger.debug("Invalidating " + beanName);
            synchronized (store)
            {
                store.clear();
                indexes.clear();
            }
            return true;
        }
        else
        {
            logger.debug("Invalidating " + beanName + " entries with indexes " + invalidateIndexes);
            boolean invalidated = false;
            synchronized (store)
            {
                // The pairs are treated as alternatives, not all required: {"user"=42, "org"=7}
                // removes keys indexed under either pair.
                for (Map.Entry<String, Serializable> indexEntry : invalidateIndexes.entrySet())
                {
                    Map<Serializable, Map<String, Void>> valuesForThisIndex = indexes.get(indexEntry.getKey());
                    if (valuesForThisIndex != null)
                    {
                        Map<String, Void> keysForThisValue = valuesForThisIndex.get(indexEntry.getValue());
                        if (keysForThisValue != null)
                        {
                            // Walks a copy: invalidate removes each cache key from this same key set.
                            for (String cacheKey : new ArrayList<String>(keysForThisValue.keySet()))
                            {
                                // Once any key has been removed the result stays true; keys
                                // already gone add false.
                                invalidated |= invalidate(cacheKey);
                            }
                        }
                    }
                }
            }
            return invalidated;
        }
    }

    /**
     * Empties only the entry map, through the wrapper's own synchronization; the indexes map is
     * left as it is.
     */
    public void flush()
    {
        store.clear();
    }

    /**
     * Invalidate a single cache entry by key
     *
     * @param cacheKey the cache entry key
     * @return true if the entry existed
     */
    private boolean invalidate(String cacheKey)
    {
        // Re-entering this lock is allowed when the call comes from invalidate(Map), which already
        // holds it.
        synchronized (store)
        {
            CacheEntry cacheEntry = store.remove(cacheKey);
            if (cacheEntry != null)
            {
                logger.debug("Invalidating " + beanName + " cache key " + cacheKey);
                invalidateIndexes(cacheKey, cacheEntry);
                return true;
            }
            else
            {
                logger.debug("Tried to invalidate non-existent " + beanName + " cache key " + cacheKey);
                return false;
            }
        }
    }

    /**
     * Remove reference to a cache entry from its indexes
     *
     * @param cacheKey   the cache entry key
     * @param cacheEntry the cache entry
     */
    private void invalidateIndexes(String cacheKey, CacheEntry cacheEntry)
    {
        // Removes only this cache key from each index value's key set, and the value once its set is
        // empty, so other entries sharing that value stay linked.
        for (Map.Entry<String, Serializable> indexEntry : cacheEntry.getIndexEntries().entrySet())
        {
            // Either level can be absent if that pair was already unlinked, so both lookups are
            // null-checked.
            Map<Serializable, Map<String, Void>> valuesForThisIndex = indexes.get(indexEntry.getKey());
            Map<String, Void> keysForThisValue = valuesForThisIndex == null ? null
                    : valuesForThisIndex.get(indexEntry.getValue());
            if (keysForThisValue != null)
            {
                keysForThisValue.remove(cacheKey);
                if (keysForThisValue.isEmpty())
                {
                    // Dropping the emptied value keeps the index from growing with values that no
                    // longer point to any key.
                    valuesForThisIndex.remove(indexEntry.getValue());
                }
                logger.debug("Removed index " + indexEntry.getKey() + "=" + indexEntry.getValue() + " for cache key "
                        + cacheKey);
            }
        }
    }

    public Integer getCacheMinutes()
    {
        return cacheMinutes;
    }

    /**
     * Takes effect at the next invalidateExpired sweep, for entries already stored as well.
     */
    public void setCacheMinutes(Integer cacheMinutes)
    {
        this.cacheMinutes = cacheMinutes;
    }

    public Integer getMaxObjects()
    {
        return maxObjects;
    }

    public void setMaxObjects(Integer maxObjects)
    {
        this.maxObjects = maxObjects;
    }

    public CacheKeyGenerator getKeyGenerator()
    {
        return keyGenerator;
    }

    public void setKeyGenerator(CacheKeyGenerator keyGenerator)
    {
        this.keyGenerator = keyGenerator;
    }

    public CacheInterceptor getCacheInterceptor()
    {
        return cacheInterceptor;
    }

    public void setCacheInterceptor(CacheInterceptor cacheInterceptor)
    {
        this.cacheInterceptor = cacheInterceptor;
    }

    public String getBeanName()
    {
        return beanName;
    }

    @Override
    public void setBeanName(String beanName)
    {
        this.beanName = beanName;
    }

    /**
     * The stored entries
     */
    private class CacheEntry implements Serializable
    {
        /**
         * The key alone decides equals and hashCode, so it must be set before either is used.
         */
        private String               key;
        private Map<String, Serializable> indexEntries = new HashMap<String, Serializable>();
        /**
         * Serialized form of the cached object, or null when null was cached.
         */
        private byte[]               data;
        /**
         * Wall-clock milliseconds of the last store or read, used for the idle check.
         */
        private Long                 touched;
        /**
         * Absolute deadline in epoch milliseconds, or null for no deadline of its own.
         */
        private Long                 expires;

        public String toString()
        {
            return key;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            CacheEntry that = (CacheEntry) o;

            if (!key.equals(that.key))
            {
                return false;
            }

            return true;
        }

        public int hashCode()
        {
            return key.hashCode();
        }

        public String getKey()
        {
            return key;
        }

        public void setKey(String key)
        {
            this.key = key;
        }

        public Map<String, Serializable> getIndexEntries()
        {
            return indexEntries;
        }

        public void setIndexEntries(Map<String, Serializable> indexEntries)
        {
            this.indexEntries = indexEntries;
        }

        /**
         * Writes the object to a byte array, so a later change to the caller's object does not
         * reach the cache; an object that is not serializable throws here.
         */
        public void setCachedObject(Object cachedObject) throws IOException
        {
            this.touched = new Date().getTime();
            // Use object serialization to ensure that no reference to the returned value remains
            if (cachedObject == null)
            {
                data = null;
            }
            else
            {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ObjectOutputStream out = new ObjectOutputStream(baos))
                {
                    out.writeObject(cachedObject);
                    this.data = baos.toByteArray();
                }
            }
        }

        /**
         * A read also refreshes touched, so an entry that is read keeps passing the idle check.
         */
        public Object getCachedObject() throws IOException, ClassNotFoundException
        {
            this.touched = new Date().getTime();
            // Use object serialization to ensure that no reference to the returned value remains
            if (data == null)
            {
                return null;
            }
            try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    ObjectInputStream in = new ObjectInputStream(bais))
            {
                return in.readObject();
            }
        }

        public Long getTouched()
        {
            return touched;
        }

        public Long getExpires()
        {
            return expires;
        }

        public void setExpires(Long expires)
        {
            this.expires = expires;
        }
    }

    /**
     * Works in two phases: it collects keys under the lock, then removes them, because removing
     * through the map while iterating its values would break the iteration.
     */
    public void invalidateExpired()
    {
        List<String> expiredKeys = new ArrayList<String>();
        Long now = new Date().getTime();
        synchronized (store)
        {
            for (CacheEntry entry : store.values())
            {
                // With cacheMinutes 60, an entry last touched 3,600,001 ms ago is idle; otherwise
                // an entry whose expires lies even 1 ms before now is also removed.
                if (now - entry.getTouched() > cacheMinutes * 60L * 1000)
                {
                    expiredKeys.add(entry.getKey());
                }
                else if (entry.getExpires() != null && entry.expires < now)
                {
                    expiredKeys.add(entry.getKey());
                }
            }
        }
        // Each removal takes the lock again and also unlinks indexes; a key removed in the
        // meantime just returns false.
        for (String key : expiredKeys)
        {
            invalidate(key);
        }
    }

    /**
     * Modified LRU map that removes indexes as cache entries are dropped
     */
    private class IndexedLRUMap extends LRUMap
    {
        public IndexedLRUMap(Integer maxObjects)
        {
            super(maxObjects);
        }

        /**
         * LRUMap calls this when full, before reusing the eldest entry. Returning true lets that
         * entry go, and the unlinking keeps invalidate(Map) from finding keys of evicted entries.
         */
        protected boolean removeLRU(AbstractLinkedMap.LinkEntry entry)
        {
            invalidateIndexes((String) entry.getKey(), (CacheEntry) entry.getValue());
            return true;
        }
    }
}
