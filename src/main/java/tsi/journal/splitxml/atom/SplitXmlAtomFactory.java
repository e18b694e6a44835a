/*
 * Fixes AtomFactory to the split-XML atom types and adds access to the journal info the factory
 * serves.
 */
package tsi.journal.splitxml.atom;

import core.traction.journal.atom.AtomFactory;

import tsi.journal.splitxml.admin.SplitXmlJournalInfo;

public interface SplitXmlAtomFactory extends AtomFactory<SplitXmlProject, SplitXmlUser, SplitXmlTractionId, SplitXmlLabelName, SplitXmlReferenceType, SplitXmlPageName> {

    SplitXmlJournalInfo getJournalInfo();
}
