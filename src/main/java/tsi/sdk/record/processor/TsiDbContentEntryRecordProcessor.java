/*
 * Builds a tsi entry from a ContentEntryRecord: maps the SDK entry type to a database type, sets a
 * custom type string, and writes display properties read from the record's raw props. Before the
 * content is stored, it rewrites record.content by appending an attachment inflator built from the
 * record's attachments. The base class's storeTsiEntry calls setOther before setContent, so the
 * rewritten content is what gets stored. getAttachments is also called again by postRecord.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.journal.record.AttachmentField;
import core.traction.journal.record.ContentEntryRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tsi.EntryProperties;
import tsi.admin.TsiDbJournalInfo;
import tsi.entry;
import tsi.pump.AttachRec;
import tsi.pump.Inflator;
import tsi.sdk.JournalRequest_;

public abstract class TsiDbContentEntryRecordProcessor<C extends ContentEntryRecord> extends TsiDbEntryRecordProcessor<C> {        
    public static final void setEntryProperties (entry candidateEntry, ContentEntryRecord record) {
        // Both keys are removed from the map so they are applied as typed fields here and not
        // passed on again through setOtherProperties.
        String textOnlyProp = record.props.remove("isTextOnly");
        String headerVolProp = record.props.remove("hdrvol");
        setEntryProperties(candidateEntry, record.entryType, record.props, textOnlyProp, headerVolProp);
    }

    public static final void setEntryProperties (
            entry candidateEntry,
            int sdkEntryType,
            Map<String,String> rawProps,
            String textOnlyProp,
            String headerVolProp
    ) {
        EntryProperties props = candidateEntry.getEntryProperties();
        // The false argument is the fallback passed to the conversion, used when the record
        // carries no isTextOnly value.
        props.isTextOnly = NativeTypeConversion.stringToBoolean(textOnlyProp, false);
        // A missing hdrvol value reaches fromCode as -1.
        props.headerVolume = Entry.MetadataDisplayVolume.fromCode(NativeTypeConversion.stringToInt(headerVolProp, -1));
        
        // Only an SDK type that maps to 11 gets a wrap style; in the table below that is 151.
        // Text-only entries get 3 and all others get 1.
        if (sdkType2newEntryDbType(sdkEntryType) == 11) {
            if (props.isTextOnly) {
                props.wrapStyle = 3;
            } else {
                props.wrapStyle = 1;
            }
        }

        // Remaining raw props are applied after the typed fields, and then the whole property set
        // is written back to the entry.
        props.setOtherProperties(rawProps);
        candidateEntry.setEntryProperties(props);
    }

    public TsiDbContentEntryRecordProcessor (C r, TsiDbJournalInfo j, JournalRequest_ jreq) {
        super(r, j, jreq);
    }

    @Override
    protected entry createTsiEntry () {
        // Types missing from the table map to 0, and that value is still used to create the entry.
        int dbType = sdkType2newEntryDbType(record.entryType);
        Debug.records.println("[TsiContentEntryRecordProcessor] mapped SDK entry type ", record.entryType, " to tsi.entry type ", dbType);
        return entry.newEntry(record.user.id, dbType, 0, 0);
    }

    @Override
    protected void setOther () throws SubmitException {
        if (hasCustomEntryType(record)) {
            candidateEntry.setEntryTypeString(record.customEntryType);
        }
        
        // Must run before setContent, because it replaces record.content.
        appendAttachmentInflator();
        candidateEntry.setUiIdMax(record.nextAttachmentNumber);
        setEntryProperties();
    }
    
    private final void appendAttachmentInflator () {
        List<FileData> files = getAttachments();
        String attachrec = AttachRec.inflator(files);
        // A null inflator leaves record.content unchanged.
        if (attachrec != null) {
            StringBuilder newContent = new StringBuilder(record.content);
            int inflatorItemId = getAttachmentInflatorItemId();
            
            newContent.append("\n\n\n\n");
            // The [[0id]] marker is written only when a subclass supplies an item ID; the default
            // of -1 leaves it out.
            if (inflatorItemId != -1) {
                Debug.records.println("Using item ID [0", inflatorItemId, "] for attachment inflator");
                newContent.append("[[0").append(inflatorItemId).append("]]");
            }
            newContent.append(Inflator.makeRS(attachrec));

            record.content = newContent.toString();
            
            Debug.records.println("Added ", CollectionsUtil.size(files), " attachments.  nextAttach=", record.nextAttachmentNumber);
        }
    }
    
    /**
     * Hook for subclasses; -1 means no item ID is known.
     */
    protected int getAttachmentInflatorItemId () {
        return -1;
    }
    
    @Override
    protected final List<FileData> getAttachments () {
        // A null attachment list gives null rather than an empty list. Otherwise one FileData is
        // produced per attachment, in record order.
        if (record.attachments != null) {
            List<FileData> ret = new ArrayList<FileData>(record.attachments.size());
            for (AttachmentField attachment : record.attachments) {
                ret.add(attachment.getFileData());
            }
            return ret;
        } else {
            return null;
        }
    }

    protected final void setEntryProperties () {
        setEntryProperties(candidateEntry, record);
    }

    /**
     * Fixed lookup from SDK type codes to database type codes, with 0 for any code not listed. For
     * example, 5 gives 13 and 151 gives 11.
     */
    public static final int sdkType2newEntryDbType (int entryType) {
        switch (entryType) {
            case 14: return (23);
            case 17: return (26);
            case 15: return (24);
            case 16: return (25);
            case 5: return (13);
            case 150: return (12);
            case 6: return (15);
            case 151: return (11);
            case 7: return (16);
            case 160: return (14);
            default: return (0);
        }
    }

    @Override
    protected void setupOperations () throws SubmitException {
    }

    @Override
    protected void postProcess () {
    }
}
