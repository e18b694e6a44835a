/*
 * Specializes the generic user cache to TsiDbUser entries, using loaders supplied by the caller.
 */
package tsi.atom;

import tsi.admin.NoDbManager;
import tsi.cache.SimpleUserCache;

public class TsiDbUserCache extends SimpleUserCache<NoDbManager, TsiDbUser> {

	public TsiDbUserCache(CacheLoaderFactory<TsiDbUser> loaders) {
		super(loaders);
	}
}
