/*
 * Keeps in-memory key/value data for a session that is never persisted. The public class is a thin
 * facade: a factory method picks a storage strategy, and every call is forwarded to it. The
 * strategy base creates its backing store only on first write, times each operation with a Meter
 * and casts results to the caller's class. Subclasses supply either a HashMap or a Guava cache
 * with soft values, and each kind reports to its own set of meters.
 */
package com.bralatix.sdk.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

/**
 * Provide a cache of data normally not persistent - just for in-session 
 */
public final class TransientDataCache
{
	/**
	 * Template for storage strategies: the final public methods handle lazy creation, timing and
	 * casting, while the abstract hooks work on the raw store C.
	 */
	private static abstract class Impl<C>
	{
		/**
		 * Null until first needed and again after clear(); reads test this field directly, so
		 * looking up an empty cache never allocates a store.
		 */
		private C data;

		Impl()
		{
		}

		Impl(C data)
		{
			this.data = data;
		}
		
		/**
		 * Only writes go through here, so the store is created the first time something is put.
		 */
		private final C data()
		{
		    //  create if we need to 
		    if (data == null)
		    {
		        data = createData();
		    }
		    
		    return data;
		}
		
		protected abstract C createData();

		@Override
		public final String toString()
		{
			// Reports empty both before the first write and after clear(), since clear() drops the
			// store.
			if (data == null)
			{
				return "empty";
			}
			else
			{
				return size(data) + " objects";
			}
		}
		
		protected abstract int size(C data);

		public final <T> T get(Object key, Class<T> clazz)
		{
			// With no store there is nothing to find, so null is returned before clazz is checked
			// and without timing the call.
			if (data == null)
			{
				return null;
			}
			else
			{
				Objects.requireNonNull(clazz, "Class for object type");

				// The timer is stopped in finally so the call is measured even when the store or
				// the cast throws.
				final Timer timer = meterGet().getTimer();
				timer.start();
				try
				{
					return ObjectsUtil.castIfAssignmentCompatible(get(data, key), clazz);
				}
				finally
				{
					timer.stop();
				}
			}
		}
		
		protected abstract Object get(C data, Object key);
		
		public final <T> T getOrCreateAndPut(Object key, Class<T> clazz, Supplier<? extends T> valueCreator)
		{
			final Timer timer = meterGetOrCreateAndPut().getTimer();
			timer.start();
			try
			{
			    final T ret;
			    
				// With no store the key cannot be present, so the creator runs directly and its
				// result is stored; this branch neither checks clazz nor casts, since the result
				// is already a T.
				if (data == null)
				{
				    ret = valueCreator.get(); 
				    put(data(), key, ret);
				}
                else
                {
                    Objects.requireNonNull(clazz, "Class for object type");
                    
                    // The store decides whether to call valueCreator, so the creator runs only
                    // when the key is missing.
                    ret = ObjectsUtil.castIfAssignmentCompatible(getOrCreateAndPut(data, key, valueCreator), clazz);
                }
				
				return ret;
			}
			finally
			{
				timer.stop();
			}
		}

		protected abstract Object getOrCreateAndPut(C data, Object key, Supplier<?> valueCreator);

		public final void put(Object key, Object value)
		{
			final Timer timer = meterPut().getTimer();
			timer.start();
			try
			{
				put(data(), key, value);
			}
			finally
			{
				timer.stop();
			}
		}
		
        protected abstract void put(C data, Object key, Object value); 

		public final <T> T remove(Object key, Class<T> clazz)
		{
			// As in get, an absent store means nothing to remove, so null is returned untimed.
			if (data == null)
			{
				return null;
			}
			else
			{
				final Timer timer = meterRemove().getTimer();
				timer.start();
				try
				{
				    Objects.requireNonNull(clazz, "Class for object type");
				    
					return ObjectsUtil.castIfAssignmentCompatible(remove(data, key), clazz);
				}
				finally
				{
					timer.stop();
				}
			}
		}

		protected abstract Object remove(C data, Object key);

		public final void clear()
		{
			if (data != null)
			{
				// The store is emptied before being dropped; for an instance built from a caller's
				// map this empties that map, and later writes go to a fresh HashMap instead.
				clear(data);
				data = null;
			}
		}

		protected abstract void clear(C data);
		
		protected abstract Meter meterGet();
		protected abstract Meter meterPut();
		protected abstract Meter meterGetOrCreateAndPut();
		protected abstract Meter meterRemove();
	}
	
	/**
	 * Strategies holding values strongly report to the plain transientCache meters.
	 */
	private static abstract class NormalImpl<C> extends Impl<C>
	{
		NormalImpl()
		{
		}
		
		NormalImpl(C data)
		{
			super(data);
		}
		
		@Override
		protected final Meter meterGet()
		{
			return Meter.transientCacheGet;
		}
		
		@Override
		protected final Meter meterPut()
		{
			return Meter.transientCachePut;
		}
		
		@Override
		protected final Meter meterGetOrCreateAndPut()
		{
			return Meter.transientCacheGetOrCreateAndPut;
		}
		
		@Override
		protected final Meter meterRemove()
		{
			return Meter.transientCacheRemove;
		}
	}
	
	/**
	 * Soft-value strategies report to the separate Soft meters, so their timings are kept apart.
	 */
	private static abstract class SoftReferenceImpl<C> extends Impl<C>
	{
		@Override
		protected final Meter meterGet()
		{
			return Meter.transientCacheGetSoft;
		}
		
		@Override
		protected final Meter meterPut()
		{
			return Meter.transientCachePutSoft;
		}
		
		@Override
		protected final Meter meterGetOrCreateAndPut()
		{
			return Meter.transientCacheGetOrCreateAndPutSoft;
		}
		
		@Override
		protected final Meter meterRemove()
		{
			return Meter.transientCacheRemoveSoft;
		}
	}

	private static final class HashMapBasedImpl extends NormalImpl<Map<Object, Object>>
	{
		HashMapBasedImpl()
		{
		}
		
		/**
		 * The given map is kept as the store itself, not copied.
		 */
		HashMapBasedImpl(Map<Object, Object> map)
		{
			super(map);
		}
		
		@Override
		protected final Map<Object, Object> createData()
		{
			return new HashMap<>();
		}

		@Override
		protected final int size(Map<Object, Object> map)
		{
			return map.size();
		}

		@Override
		protected final Object get(Map<Object, Object> data, Object key)
		{
			return data.get(key);
		}
		
		@Override
		protected final Object getOrCreateAndPut(Map<Object, Object> map, Object key, Supplier<?> valueCreator)
		{
			// computeIfAbsent calls the creator only for a missing or null-mapped key; if the
			// creator returns null, no entry is added and null is returned.
			return map.computeIfAbsent(key, k -> valueCreator.get());
		}
		
        @Override
        protected final void put(Map<Object, Object> map, Object key, Object value)
        {
            map.put(key, value);
        }
		
		@Override
		protected final Object remove(Map<Object, Object> map, Object key)
		{
			return map.remove(key);
		}

		@Override
		protected final void clear(Map<Object, Object> map)
		{
			map.clear();
		}
	}

	/**
	 * Values are soft references, so entries may vanish under memory pressure and a get right
	 * after put can return null.
	 */
	private static final class CacheSoftReferenceImpl
        extends SoftReferenceImpl<Cache<Object, Object>> 
	{
		@Override 
		protected final int size(Cache<Object, Object> cache)
		{
			// Guava reports size as a long, narrowed here to int.
			return (int) cache.size();
		}

		@Override
		protected final Object get(Cache<Object, Object> cache, Object key)
		{
			return cache.getIfPresent(key);
		}
		
		@Override
		protected final Object getOrCreateAndPut(Cache<Object, Object> cache, Object key, Supplier<?> valueCreator)
		{
			try
			{
				// Guava runs the loader only when the key is absent, rejects a null result, and
				// wraps a checked exception from the loader in ExecutionException.
				return cache.get(key, valueCreator::get);
			}
			catch (ExecutionException e)
			{
				throw TractionRuntimeException.fromException(e);
			}
		}
		
        @Override
        protected final void put(Cache<Object, Object> cache, Object key, Object value)
        {
            cache.put(key, value);
        }
		
		@Override
		protected final Object remove(Cache<Object, Object> cache, Object key)
		{
			// Cache has no remove-and-return call, so the value is read first; it is null if
			// absent or already collected.
			final Object ret = cache.getIfPresent(key);
			
			cache.invalidate(key);
			
			return ret;
		}
		
		@Override
		protected final void clear(Cache<Object, Object> cache)
		{
			cache.invalidateAll();
		}

		@Override
		protected final Cache<Object, Object> createData()
		{
			return CacheBuilder.newBuilder()
					.softValues()
					.build();
		}
	}
	
	public static final TransientDataCache createDefaultInstance()
	{
		return new TransientDataCache(new HashMapBasedImpl());
	}
	
	public static final TransientDataCache createInstanceWithSoftReferences()
	{
		return new TransientDataCache(new CacheSoftReferenceImpl());
	}
	
	/**
	 * The map becomes the live store: its existing entries are visible to get, and puts through
	 * this cache land in it.
	 */
	public static final TransientDataCache createInstanceFromMap(Map<Object, Object> map)
	{
		Objects.requireNonNull(map, "Map");
		
		return new TransientDataCache(new HashMapBasedImpl(map));
	}
	
	private final Impl<?> impl;

	private TransientDataCache(Impl<?> impl)
	{
		this.impl = impl;
	}
	
	@Override
	public final String toString()
	{
		return impl.toString();
	}

	public final <T> T get(Object key, Class<T> clazz)
	{
	    return impl.get(key, clazz);
	}
	
    public final <T> T getOrCreateAndPut(Object key, Class<T> clazz, Supplier<? extends T> valueCreator)
    {
        return impl.getOrCreateAndPut(key, clazz, valueCreator);
    }
    
    public final void put(Object key, Object value)
    {
        impl.put(key, value);
    }

	public final Object remove(Object key)
	{
	    return impl.remove(key, Object.class);
	}

	public final <T> T remove(Object key, Class<T> clazz)
	{
		return impl.remove(key, clazz);
	}

	public final void clear()
	{
		impl.clear();
	}
}
