package tsi.journal.splitxml;

import core.traction.journal.record.JournalCreationRecord;

/**
 * Source of the data a split-XML journal needs when it is first set up.
 */
public interface SplitXmlJournalDriver {
    // JOURNAL INITIALIZATION
    
    /** 
     * Supplies the journal creation record.
     */
    public JournalCreationRecord journalRecord();
}
