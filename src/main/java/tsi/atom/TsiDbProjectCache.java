/*
 * Binds SimpleProjectCache's type parameters to NoDbManager and TsiDbProject and hands the loader
 * factory to the superclass unchanged.
 */
package tsi.atom;

import tsi.admin.NoDbManager;
import tsi.cache.SimpleProjectCache;

public class TsiDbProjectCache extends SimpleProjectCache<NoDbManager, TsiDbProject> {

    public TsiDbProjectCache(CacheLoaderFactory<TsiDbProject> loaders) {
        super(loaders);
    }

}
