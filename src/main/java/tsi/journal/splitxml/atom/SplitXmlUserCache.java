/*
 * Binds the shared simple user cache to the split-XML query engine and user type, with the
 * caller-supplied loader factory producing the cached users.
 */
package tsi.journal.splitxml.atom;

import tsi.cache.SimpleUserCache;
import tsi.journal.splitxml.SplitXmlQueryEngine;

public class SplitXmlUserCache extends SimpleUserCache<SplitXmlQueryEngine, SplitXmlUser> {
    public SplitXmlUserCache(CacheLoaderFactory<SplitXmlUser> loaders) {
        super(loaders);
    }
}
