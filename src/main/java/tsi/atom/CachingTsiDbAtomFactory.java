/*
 * Atom factory that wraps another TsiDb atom factory together with an atom cache handed to the
 * caching base class. The TsiDb-specific lookups (users from user info, journal info, reference
 * types from verbs, entry label names) and the two label-name lookups overridden here all call the
 * wrapped factory directly. These calls therefore never touch the cache given to the constructor.
 */
package tsi.atom;

import com.bralatix.sdk.LabelType;

import core.traction.journal.atom.AbstractAtomFactory;
import core.traction.journal.atom.AbstractCachingAtomFactory;

import tsi.TsiDbUserInfo;
import tsi.admin.TsiDbJournalInfo;
import tsi.journal.TsiDbEntryInfo;
import tsi.view.XRefVerb;

public final class CachingTsiDbAtomFactory extends AbstractCachingAtomFactory<TsiDbProject, TsiDbUser, TsiDbTractionId, TsiDbLabelName, TsiDbReferenceType, TsiDbPageName, AbstractAtomFactory<TsiDbProject, TsiDbUser, TsiDbTractionId, TsiDbLabelName, TsiDbReferenceType, TsiDbPageName>> implements TsiDbAtomFactory {
    /**
     * Package-private, so only code in the atom package can build one.
     */
    CachingTsiDbAtomFactory(AbstractAtomFactory<TsiDbProject, TsiDbUser, TsiDbTractionId, TsiDbLabelName, TsiDbReferenceType, TsiDbPageName> tsiAtoms, TsiDbAtomCache tsiCache) {
        super(tsiAtoms, tsiCache);
    }
    
    /**
     * The delegate is typed as the generic abstract factory; the cast assumes it also implements
     * TsiDbAtomFactory and throws ClassCastException otherwise.
     */
    public final TsiDbAtomFactory delegateTsiDbAtomFactory() {
        return (TsiDbAtomFactory) delegate();
    }
    
    @Override
    public final TsiDbUser getUser(TsiDbUserInfo userInfo) {
        return delegateTsiDbAtomFactory().getUser(userInfo);
    }

    @Override
    public TsiDbJournalInfo getJournalInfo() {
        return delegateTsiDbAtomFactory().getJournalInfo();
    }

    @Override
    public final TsiDbReferenceType getReferenceType(XRefVerb verb) {
        return delegateTsiDbAtomFactory().getReferenceType(verb);
    }

    @Override
    public TsiDbLabelName getEntryLabelName(TsiDbTractionId entryTractionId) {
        return delegateTsiDbAtomFactory().getEntryLabelName(entryTractionId);
    }

    @Override
    public TsiDbLabelName getEntryLabelName(TsiDbEntryInfo entryInfo) {
        return delegateTsiDbAtomFactory().getEntryLabelName(entryInfo);
    }

    @Override
    public final TsiDbLabelName getLabelName(TsiDbProject project, LabelType labelType, String name) {
        return delegate().getLabelName(project, labelType, name);
    }

    @Override
    public final TsiDbLabelName getLabelName(long labelNameId) {
        return delegate().getLabelName(labelNameId);
    }
}
