/*
 * Extends the generic atom factory with TsiDB-specific lookups: the journal info it serves,
 * reference types taken from cross-reference verbs, and the label name for an entry, given either
 * its traction id or its entry info.
 */
package tsi.atom;

import core.traction.journal.atom.AtomFactory;

import tsi.admin.TsiDbJournalInfo;
import tsi.journal.TsiDbEntryInfo;
import tsi.view.XRefVerb;

/**
 * AtomFactory interface specialized for Tsi/TsiDB.
 *
 */
public interface TsiDbAtomFactory
extends AtomFactory<TsiDbProject, TsiDbUser, TsiDbTractionId, TsiDbLabelName, TsiDbReferenceType, TsiDbPageName>
{
  TsiDbJournalInfo getJournalInfo();
  
  TsiDbReferenceType getReferenceType(XRefVerb refVerb);

  TsiDbLabelName getEntryLabelName(TsiDbTractionId entryId);

  TsiDbLabelName getEntryLabelName(TsiDbEntryInfo entryInfo);

}
