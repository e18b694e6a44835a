/*
 * Couples a split-XML atom factory with a SplitXmlAtomCache through AbstractCachingAtomFactory.
 * SplitXmlAtomUtil.createCachingAtomFactory builds it from a DirectSplitXmlAtomFactory and a cache
 * built over that same factory. The only member added here is getJournalInfo, which is read from
 * the delegate on each call instead of from the cache.
 */
package tsi.journal.splitxml.atom;

import core.traction.journal.atom.AbstractAtomFactory;
import core.traction.journal.atom.AbstractCachingAtomFactory;

import tsi.journal.splitxml.admin.SplitXmlJournalInfo;

public final class CachingSplitXmlAtomFactory extends AbstractCachingAtomFactory<SplitXmlProject, SplitXmlUser, SplitXmlTractionId, SplitXmlLabelName, SplitXmlReferenceType, SplitXmlPageName, AbstractAtomFactory<SplitXmlProject, SplitXmlUser, SplitXmlTractionId, SplitXmlLabelName, SplitXmlReferenceType, SplitXmlPageName>>
        implements SplitXmlAtomFactory {

    CachingSplitXmlAtomFactory(
            AbstractAtomFactory<SplitXmlProject, SplitXmlUser, SplitXmlTractionId, SplitXmlLabelName, SplitXmlReferenceType, SplitXmlPageName> sxAtoms,
            SplitXmlAtomCache sxCache) {
        super(sxAtoms, sxCache);
    }

    /**
     * Narrows the base class's delegate to SplitXmlAtomFactory. The cast works only if the factory
     * given to the constructor also implements that interface, as DirectSplitXmlAtomFactory does;
     * any other delegate makes this throw ClassCastException.
     */
    public final SplitXmlAtomFactory delegateSplitXmlAtomFactory() {
        return (SplitXmlAtomFactory) delegate();
    }

    @Override
    public SplitXmlJournalInfo getJournalInfo() {
        return delegateSplitXmlAtomFactory().getJournalInfo();
    }
}
