/*
 * Base processor that turns an EntryRecord into a tsi entry and posts it through tsiDb.
 * processRecord runs setupOperations, then createTsiEntry, then storeTsiEntry. storeTsiEntry in
 * turn runs setOther, setContent and postRecord, so subclass hooks see candidateEntry only after
 * it has been created. postRecord stores the posted entry in newEntry, and onEndTransaction later
 * sets it to candidateEntry. The processing date and new entry ID are read from newEntry, so they
 * need processing to have run first.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;

import core.traction.journal.record.ContentEntryRecord;
import core.traction.journal.record.EntryRecord;
import core.traction.journal.record.processor.EntryRecordProcessor;

import java.util.Date;
import java.util.List;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomFactory;
import tsi.entry;
import tsi.item;
import tsi.sdk.JournalRequest_;
import tsi.tsiDb;

public abstract class TsiDbEntryRecordProcessor<E extends EntryRecord> extends EntryRecordProcessor<E, TsiDbJournalInfo> {
    /**
     * Stays null until postRecord or onEndTransaction assigns it; the date and ID getters
     * dereference it.
     */
    private entry newEntry;

    protected final TsiDbAtomFactory atoms () {
        return journalInfo.atoms();
    }

    protected entry candidateEntry;

    public TsiDbEntryRecordProcessor (E r, TsiDbJournalInfo j, JournalRequest_ jreq) {
        super(r, j, jreq);
    }

    @Override
    protected void preProcess () throws Exception {
    }

    @Override
    protected void beginTransaction () {
    }

    @Override
    protected final void processRecord () throws SubmitException {
        setupOperations();
        candidateEntry = createTsiEntry();
        storeTsiEntry();
    }

    @Override
    protected void endTransaction () {
    }

    @Override
    protected void onEndTransaction () {
        newEntry = candidateEntry;
    }

    @Override
    protected void cancelTransaction () {
    }

    @Override
    protected abstract void postProcess ();
    
    @Override
    protected Date getSuccessfulProcessingDate () {
        return newEntry.getMsgDate();
    }
    
    @Override
    protected TractionId getNewEntryId () {
        return atoms().getEntryId(newEntry.getFqid());
    }
    
    @Override
    protected String getNewEntryUuid () {
        return null;
    }

    protected abstract void setupOperations () throws SubmitException;

    protected abstract entry createTsiEntry ();

    private final void storeTsiEntry () throws SubmitException {
        setOther();

        setContent();

        postRecord();
    }

    protected void setContent () {
        item it = new item();
        // Content records have their text set through setText, while other record types use
        // setTextRaw.
        if ( record instanceof ContentEntryRecord ) {
            it.setText(getContent());
        } else {
            it.setTextRaw(getContent());
        }
        candidateEntry.appendItemRaw(it);
    }

    protected String getContent () {
        return record.content;
    }

    protected abstract void setOther () throws SubmitException;

    /**
     * Publishing sets bit 2 and rich text sets bit 8. For example, a record that is both published
     * and rich text yields 2|8 = 10, and a record that is neither yields 0.
     */
    protected int getStatusFlags () {
        boolean setPublishFlag = record.published;
        boolean setRichTextFlag = record.richText;

        int pflags = 0;
        if ( setPublishFlag ) {
            pflags = pflags | 2;
        }
        if ( setRichTextFlag ) {
            pflags = pflags | 8;
        }
        if ( !setPublishFlag && !setRichTextFlag ) {
            pflags = pflags | 0;
        }

        return (pflags);
    }

    /**
     * Null by default; TsiDbContentEntryRecordProcessor overrides this with the record's
     * attachments.
     */
    protected List<FileData> getAttachments () {
        return null;
    }

    private final void postRecord () {
        // The project ID is narrowed to short before posting. The status flags and attachments are
        // computed at this point.
        newEntry = tsiDb.postRecord(candidateEntry, (short) record.tractionId.project.id, getStatusFlags(), getAttachments(), jreq);
    }
}
