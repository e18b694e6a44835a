/*
 * Groups the project, user and label-name caches for one split-XML journal under AtomCache, along
 * with that journal's admin factory. The constructor is private, so instances come from
 * createInstance. That method builds a single MultiCacheLoaderFactory over the direct factory and
 * hands it to all three caches, so every cache draws its loaders from the same source.
 */
package tsi.journal.splitxml.atom;

import tsi.cache.AtomCache;
import tsi.cache.MultiCacheLoaderFactory;
import tsi.journal.splitxml.SplitXmlQueryEngine;
import tsi.journal.splitxml.admin.SplitXmlAdminFactory;

public final class SplitXmlAtomCache extends AtomCache<SplitXmlQueryEngine, SplitXmlProject, SplitXmlUser, SplitXmlLabelName> {

    public static final SplitXmlAtomCache createInstance(DirectSplitXmlAtomFactory source) {
        MultiCacheLoaderFactory<SplitXmlProject, SplitXmlUser, SplitXmlLabelName> loaders =
                new MultiCacheLoaderFactory<>(source);
        // The admin factory comes from the source's journal info, which ties the cache to the same
        // journal as the factory it loads from.
        return new SplitXmlAtomCache(
                source.getJournalInfo().admin(),
                new SplitXmlProjectCache(loaders),
                new SplitXmlUserCache(loaders),
                new SplitXmlLabelNameCache(loaders));
    }


    private SplitXmlAtomCache(
            SplitXmlAdminFactory admin,
            SplitXmlProjectCache projectCache,
            SplitXmlUserCache userCache,
            SplitXmlLabelNameCache labelNameCache) {
        super(admin, projectCache, userCache, labelNameCache);
    }
}
