/*
 * Project cache for split-XML journals; SimpleProjectCache supplies all behavior, using the loader
 * factory that SplitXmlAtomCache.createInstance passes in.
 */
package tsi.journal.splitxml.atom;

import tsi.cache.SimpleProjectCache;
import tsi.journal.splitxml.SplitXmlQueryEngine;

public class SplitXmlProjectCache extends SimpleProjectCache<SplitXmlQueryEngine, SplitXmlProject> {

    public SplitXmlProjectCache(CacheLoaderFactory<SplitXmlProject> projectsvc) {
        super(projectsvc);
    }
}
