/*
 * Static entry points for obtaining split-XML atom factories, either freshly built, uncached or
 * caching, or the one belonging to the current journal.
 */
package tsi.journal.splitxml.atom;

import tsi.journal.splitxml.admin.SplitXmlAdminFactory;
import tsi.journal.splitxml.admin.SplitXmlJournalInfo;

public final class SplitXmlAtomUtil {

    public static final DirectSplitXmlAtomFactory createAtomFactory(SplitXmlJournalInfo journalInfo) {
        return new DirectSplitXmlAtomFactory(journalInfo);
    }

    /**
     * Builds the direct factory once and uses it both as the delegate and as the cache's loader
     * source, so cached and uncached reads go to one journal.
     */
    public static final SplitXmlAtomFactory createCachingAtomFactory(SplitXmlJournalInfo journalInfo) {
        DirectSplitXmlAtomFactory sxAtoms = createAtomFactory(journalInfo);
        return new CachingSplitXmlAtomFactory(sxAtoms, SplitXmlAtomCache.createInstance(sxAtoms));
    }


    /**
     * Resolved on each call, so the result follows whichever journal SplitXmlAdminFactory reports
     * as current at that moment; SplitXmlLabelName.getReferenceType depends on this.
     */
    public static final SplitXmlAtomFactory atoms() {
        return SplitXmlAdminFactory.getCurrentSplitXmlJournalInfo().atoms();
    }
}
