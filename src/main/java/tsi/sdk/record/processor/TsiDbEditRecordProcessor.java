/*
 * Processes an edit record by creating a new version of an existing entry. Validation requires a
 * target project and entry number. The attachment inflator item ID is looked up on the target so
 * the appended inflator marker carries it.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.ContentEntryEditRecord;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbTractionId;
import tsi.entry;
import tsi.journal.TsiDbEntryInfo;
import tsi.sdk.JournalRequest_;

public class TsiDbEditRecordProcessor extends TsiDbContentEntryRecordProcessor<ContentEntryEditRecord> {
    public TsiDbEditRecordProcessor (ContentEntryEditRecord r, TsiDbJournalInfo j, JournalRequest_ jreq) {
        super(r, j, jreq);
    }

    @Override
    protected void validateOther () throws SubmitException {
        // An entry number of -1 counts as no target, just like a missing edit or project.
        if ( record.edit == null || record.edit.project == null || record.edit.entry == -1 ) {
            throw new SubmitException("EditRecord must specify a TractionIdField to refer to the entry being edited.");
        }
    }

    @Override
    protected entry createTsiEntry () {
        // Passes the target entry number as the third argument, where the content processor passes
        // 0.
        return entry.newEntry(record.user.id, 3, record.edit.entry, 0);
    }
    
    @Override
    protected int getAttachmentInflatorItemId () {
        TsiDbTractionId targetId = record.edit.getTractionId(atoms());
        // Any failure in the lookup is logged and returns -1. The inflator is then appended
        // without an item marker, and the submit still goes ahead.
        try {
            TsiDbEntryInfo updateTargetMsg = journalInfo.meta().getEntryInfo(targetId.getFqid(), true);
            return updateTargetMsg.getAttachmentInflatorItemIdForNewVersion();
        } catch (Exception e) {
            Debug.err.println("Unexpected exception attempting to retrieve attachment inflator item ID for " + targetId);
            e.printStackTrace(Debug.err);
            return -1;
        }
    }
}
