/*
 * Extends string property reads with typed reads, in which a Loader parses the raw string, casts
 * cached objects back to its type and says whether caching is allowed. The nested abstract loaders
 * fix the cast as an unchecked cast and fix the caching choice one way or the other.
 */
package com.bralatix.sdk.props;

public interface GetObject
    extends GetProperty2
{

    public <T> T getProperty(String propName, Loader<T> loader);

    public interface Loader<T>
    {
        public T load(String rawValue);

        public T cast(Object object);

        public boolean mayUseCache();
    }

    public abstract class SimpleCastingLoader<T>
        implements Loader<T>
    {
        @Override
        public final T cast(Object object)
        {
            @SuppressWarnings("unchecked")
            T t = (T)object;
            return t;
        }
    }

    public abstract class CacheAllowingLoader<T>
        extends SimpleCastingLoader<T>
    {
        @Override
        public final boolean mayUseCache()
        {
            return true;
        }
    }

    public abstract class CacheProhibitingLoader<T>
        extends SimpleCastingLoader<T>
    {
        @Override
        public final boolean mayUseCache()
        {
            return false;
        }
    }

}
