/*
 * Caches objects parsed from raw string properties in a Guava cache keyed by property name, while
 * plain string reads are forwarded to the wrapped store. A loader-based getProperty takes the
 * cached path only when the loader allows caching, and otherwise parses the current raw value on
 * every call. Each cache entry keeps the raw string it was built from, so an instance created to
 * validate on read compares that string with the store's current value and reloads on a mismatch.
 * Without that option, stale entries stay until invalidate or invalidateAll is called.
 */
package com.bralatix.sdk.props;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.cache.GuavaCacheStats;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public final class CachingObjectStore
    extends ForwardingPropStore
    implements ObjectStore
{

    /**
     * Pairs a parsed object with the raw string it came from, so staleness can be checked by plain
     * string equality.
     */
    private static final class CacheEntry<T>
    {
        private final T object;
        private final String rawValue;

        private CacheEntry(T object, String rawValue)
        {
            this.object = object;
            this.rawValue = rawValue;
        }

        public final T get()
        {
            return this.object;
        }

        public final boolean isValid(String currentValue)
        {
            // rawValue is never null here, because load returns before building an entry when the
            // store has no value. A currentValue of null, meaning the property was removed,
            // therefore counts as invalid.
            return this.rawValue.equals(currentValue);
        }
    }

    public static final CachingObjectStore getInstance(PropStore2 store)
    {
        return getInstance(store, false, false);
    }

    public static final CachingObjectStore getInstanceWithStatsCollection(PropStore2 store)
    {
        return getInstance(store, false, true);
    }

    public static final CachingObjectStore getInstanceValidatingOnRead(PropStore2 store)
    {
        return getInstance(store, true, false);
    }

    /**
     * The three public factories differ only in these flags, and none of them turns on both
     * validation and stats.
     */
    private static final CachingObjectStore getInstance(PropStore2 store, boolean validateOnRead,
                                                        boolean recordStats)
    {
        return new CachingObjectStore(store, getCache(recordStats), validateOnRead);
    }

    private static final Cache<String, CacheEntry<?>> getCache(boolean recordStats)
    {
        if (recordStats)
        {
            return CacheBuilder.newBuilder().recordStats().build();
        }
        return CacheBuilder.newBuilder().build();
    }

    private final PropStore2 store;
    private final boolean validateOnRead;
    private final Cache<String, CacheEntry<?>> cache;

    private CachingObjectStore(PropStore2 store, Cache<String, CacheEntry<?>> cache,
                               boolean validateOnRead)
    {
        this.store = store;
        this.cache = cache;
        this.validateOnRead = validateOnRead;
    }

    @Override
    protected final PropStore2 delegate()
    {
        return this.store;
    }

    @Override
    public final <T> T getProperty(String name, Loader<T> loader)
    {
        if (loader.mayUseCache())
        {
            return loadFromCacheOrFresh(name, loader);
        }
        else
        {
            return loadFreshNoCache(name, loader);
        }
    }

    private final <T> T loadFromCacheOrFresh(String name, Loader<T> loader)
    {
        CacheEntry<?> alreadyCached = this.cache.getIfPresent(name);
        if (alreadyCached == null)
        {
            return load(loader, name);
        }
        else if (this.validateOnRead && !alreadyCached.isValid(this.store.getProperty(name)))
        {
            // The raw value changed after the entry was built, so it is dropped, and load
            // repopulates it from the current value.
            this.cache.invalidate(name);
            return load(loader, name);
        }
        else
        {
            // The cache holds entries of unknown type, so the loader's cast turns the stored
            // object back into T.
            return loader.cast(alreadyCached.get());
        }
    }

    private final <T> T loadFreshNoCache(String name, Loader<T> loader)
    {
        // Reads the raw string through the forwarding getProperty, and a missing property yields
        // null without calling the loader.
        String rawValue = getProperty(name);
        if (rawValue == null)
        {
            return null;
        }
        return loader.load(rawValue);
    }

    /**
     * Returns a live view of the cache's counters, which only count when the instance came from
     * getInstanceWithStatsCollection. Otherwise Guava reports zeros.
     */
    public final GuavaCacheStats.CacheStatsProvider getCacheStatsProvider()
    {
        return new GuavaCacheStats.CacheStatsProvider()
        {
            @Override
            public final CacheStats get()
            {
                return CachingObjectStore.this.cache.stats();
            }
        };
    }

    public final void invalidateAll()
    {
        this.cache.invalidateAll();
    }

    public final void invalidate(String name)
    {
        this.cache.invalidate(name);
    }

    public final void invalidate(Set<String> names)
    {
        this.cache.invalidateAll(names);
    }

    private final <T> T load(Loader<T> loader, String name)
    {
        // Checking the raw value first keeps null results out of the cache, since no entry is made
        // for a missing property.
        final String rawValue = getProperty(name);
        if (rawValue == null)
        {
            return null;
        }

        try
        {
            // cache.get runs the value loader only when no entry exists for the name. If another
            // thread filled it in the meantime, that entry is returned instead of one built from
            // this rawValue.
            return loader.cast(this.cache.get(name, getValueLoader(loader, rawValue)).get());
        }
        catch (ExecutionException e)
        {
            // Checked failures that surface as ExecutionException are rethrown unchecked as
            // TractionRuntimeException.
            throw new TractionRuntimeException(e);
        }
    }

    private final <T> Callable<CacheEntry<T>> getValueLoader(final Loader<T> loader,
                                                             final String rawValue)
    {
        return new Callable<CacheEntry<T>>()
        {

            @Override
            public final CacheEntry<T> call()
            {
                return new CacheEntry<T>(loader.load(rawValue), rawValue);
            }

        };
    }

}
