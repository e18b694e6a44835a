package tsi.atom;

import core.traction.journal.atom.AtomFactory;

import tsi.TsiDbUserInfo;
import tsi.admin.TsiDbJournalInfo;
import tsi.journal.TsiDbEntryInfo;
import tsi.view.XRefVerb;

/**
 * Generic interface for tsiDb {@link Atom} factories to implement. Factories vend
 * tsiDb atoms for use in core atom instances.
 *
 * @see AtomFactory
 */
public interface TsiDbAtomFactory extends AtomFactory<TsiDbProject, TsiDbUser, TsiDbTractionId, TsiDbLabelName, TsiDbReferenceType, TsiDbPageName> {
    /**
     * Get the user from the TSI user info.
     *
     * @param userInfo The user info
     * @return The user
     */
    TsiDbUser getUser(TsiDbUserInfo userInfo);

    /**
     * Get the journal info associated with this factory.
     *
     * @return The journal info
     */
    TsiDbJournalInfo getJournalInfo();

    /**
     * Get the reference label matched to the crossref verb.
     *
     * @param verb The verb to go by
     * @return The reference type
     */
    TsiDbReferenceType getReferenceType(final XRefVerb verb);

    /**
     * Get the entry label name for the passed ID.
     *
     * @param entryId The entry ID
     * @return The entry label name
     */
    TsiDbLabelName getEntryLabelName(final TsiDbTractionId entryId);

    /**
     * Get the entry label name for the passed {@link TsiDbEntryInfo}.
     *
     * @param entryInfo The info to go by
     * @return The entry label name
     */
    TsiDbLabelName getEntryLabelName(final TsiDbEntryInfo entryInfo);
}
