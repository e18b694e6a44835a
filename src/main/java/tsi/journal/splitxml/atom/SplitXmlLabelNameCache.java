/*
 * Label-name cache for split-XML journals; SimpleLabelNameCache supplies all behavior, fed by the
 * loader factory that SplitXmlAtomCache.createInstance passes in.
 */
package tsi.journal.splitxml.atom;

import tsi.cache.SimpleLabelNameCache;
import tsi.journal.splitxml.SplitXmlQueryEngine;

public class SplitXmlLabelNameCache extends SimpleLabelNameCache<SplitXmlQueryEngine, SplitXmlProject, SplitXmlLabelName> {

    public SplitXmlLabelNameCache(CacheLoaderFactory<SplitXmlLabelName> labelnamesvc) {
        super(labelnamesvc);
    }

}
