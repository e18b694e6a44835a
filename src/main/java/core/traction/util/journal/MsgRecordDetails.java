/*
 * Collects the details of one journal entry record while it is read, then passes its grammar,
 * reference and attachment data to a subclass. A caller runs init for each entry, which resets
 * every per-entry field so one instance can be reused. setupNewItem then opens numbered items that
 * later calls attach to. recordGrammar decodes a raw verb word and routes it to one of the
 * abstract record hooks, so subclasses decide how each reclassification, reference or status
 * change is stored. The collection getters return copies, while the reclassification detail
 * objects are created on first request and then shared.
 */
package core.traction.util.journal;

import com.bralatix.sdk.ReferenceTypeCode;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.record.AttachmentField;
import core.traction.journal.record.MultiReclassifyDetails;
import core.traction.journal.record.SingleReclassifyDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tsi.AbstractGrammar;
import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbTractionId;
import tsi.entry;

/**
 * Generates the payload to be added to an journal record.
 * 
 */
public abstract class MsgRecordDetails<I extends MsgRecordDetails.Item> extends RecordDetails {

    /**
     * Marker base for the per-item objects that subclasses build in createNewItem; it has no
     * members of its own.
     */
    public static abstract class Item { }

    /** Entry Fields ======================= */

    private short type;
    /**
     * Entry this record refers to; the -1 that init sets means none, and toString then leaves it
     * out.
     */
    private int refEntryId;
    private int entryId;
    private HashMap<String, String> entryProperties;
    /**
     * Starts at 1 after init; recordNextAttachmentNumber may overwrite it.
     */
    private int nextAttachmentNumber;
    /**
     * The list and map fields stay null until something is recorded, so their getters return null
     * rather than an empty collection for an entry that had none.
     */
    private ArrayList<TsiDbTractionId> erasureTargets;
    private ArrayList<String> emailHeaders;
    private ArrayList<AttachmentField> attachments;
    private boolean published;
    private SingleReclassifyDetails singleRecatDetails;
    private MultiReclassifyDetails multiRecatDetails;

    /** Item Fields ======================= */

    private int nextItemId;
    /**
     * Item most recently opened by setupNewItem, or null after init or clearCurrentItem; clearing
     * it does not remove the item from items.
     */
    private I currentItem;
    /**
     * Final and reused across entries, so init clears it instead of replacing it.
     */
    private final ArrayList<I> items = new ArrayList<I>();
    private String customEntryType;

    public MsgRecordDetails(TsiDbReader<?, ?, ?> reader) {
        super(reader);
    }

    /**
     * Must run before each entry is filled in: it sets project, author and date through the base
     * init, then returns every entry and item field to its empty state so nothing from the
     * previous entry carries over.
     */
    public void init(int projectId, int entryId, int authorId, long rawDate) {
        init(projectId, authorId, rawDate);
        this.entryId = entryId;
        type = 0;
        customEntryType = null;
        refEntryId = -1;
        nextAttachmentNumber = 1;
        emailHeaders = null;
        erasureTargets = null;
        singleRecatDetails = null;
        multiRecatDetails = null;
        entryProperties = null;
        attachments = null;
        published = false;
        nextItemId = 0;
        currentItem = null;
        items.clear();
    }

    /**
     * Item ids count up from 0 per entry, e.g. three calls after init give ids 0, 1 and 2; each
     * new item becomes current and is also kept in items.
     */
    public final void setupNewItem() {
        currentItem = createNewItem(nextItemId++);
        items.add(currentItem);
    }

    protected abstract I createNewItem(int itemId);

    public final I getCurrentItem() {
        return currentItem;
    }

    public final void clearCurrentItem() {
        currentItem = null;
    }

    public final boolean hasItems() {
        return !items.isEmpty();
    }

    public final boolean hasNoCurrentItem() {
        return currentItem == null;
    }

    @Override
    public final String toString() {
        return "type=" + type + ",tractionid=" + getTractionId()
                + (refEntryId == -1 ? "" : ",refEntryId=" + refEntryId);
    }

    @Override
    public final String desc() {
        return getTractionId().toString();
    }

    public final short getType() {
        return type;
    }

    public final String getCustomEntryType() {
        return customEntryType;
    }

    public final int getEntryId() {
        return entryId;
    }

    /**
     * Combines project id and entry id into the single long key that atoms() resolves to the
     * entry's id.
     */
    public final long getFqid() {
        return entry.fqid(getProjectId(), entryId);
    }

    public final TsiDbTractionId getTractionId() {
        return atoms().getEntryId(getFqid());
    }

    public final int getRefEntryId() {
        return refEntryId;
    }

    public final long getRefFqid() {
        return entry.fqid(getProjectId(), refEntryId);
    }

    public final TsiDbTractionId getRefTractionId() {
        return atoms().getEntryId(getRefFqid());
    }

    /**
     * Hands back a copy, so callers cannot change the stored map through it.
     */
    public final HashMap<String, String> getEntryProperties() {
        return (entryProperties == null ? null : new HashMap<String, String>(entryProperties));
    }

    public final int getNextAttachmentNumber() {
        return nextAttachmentNumber;
    }

    public final ArrayList<TsiDbTractionId> getErasureTargets() {
        return (erasureTargets == null ? null : new ArrayList<TsiDbTractionId>(erasureTargets));
    }

    public final ArrayList<String> getEmailHeaders() {
        return (emailHeaders == null ? null : new ArrayList<String>(emailHeaders));
    }

    public final ArrayList<AttachmentField> getAttachments() {
        return attachments == null ? null : new ArrayList<AttachmentField>(
                attachments);
    }

    public final boolean isPublished() {
        return published;
    }

    /**
     * Created on first request and kept until the next init, so repeated calls return the same
     * object and changes made through it stay.
     */
    public final SingleReclassifyDetails getSingleRecatDetails() {
        if (singleRecatDetails == null) {
            singleRecatDetails = new SingleReclassifyDetails();
        }
        return singleRecatDetails;
    }

    public final MultiReclassifyDetails getMultiRecatDetails() {
        if (multiRecatDetails == null) {
            multiRecatDetails = new MultiReclassifyDetails();
        }
        return multiRecatDetails;
    }

    public final void setPublished(boolean published) {
        this.published = published;
    }

    public final void recordEntryRecordType(short type, int refEntryId) {
        this.type = type;
        this.refEntryId = refEntryId;
    }

    public final void recordCustomEntryType(String customEntryType) {
        this.customEntryType = customEntryType;
    }

    /**
     * Stores the given map as it is; only the getter makes a copy.
     */
    public final void recordEntryProperties(HashMap<String, String> entryProperties) {
        this.entryProperties = entryProperties;
    }

    public final void recordNextAttachmentNumber(int nextAttachmentNumber) {
        this.nextAttachmentNumber = nextAttachmentNumber;
    }

    public abstract void recordEntryLabel(int labelNameId);

    /**
     * The list is created on the first target, so an entry with no targets still reports null.
     */
    public final void recordErasureTarget(TsiDbTractionId target) {
        if (erasureTargets == null) {
            erasureTargets = new ArrayList<TsiDbTractionId>();
        }
        erasureTargets.add(target);
    }

    /**
     * Only the low 16 bits of verbWord pick the case, e.g. 0x10001 is handled like 1; offset
     * doubles as a label id for reclassification, miscValue as a label name id or packed flag
     * bits, and rawItemId is normalised by fixItemId.
     */
    public final void recordGrammar(long verbWord, long offset, long targetFqid, int miscValue,
            short rawItemId) {
        short verbType = (short) verbWord;
        switch (verbType) {
            case 1 :
            case 4 : {
                // Reclassification carries a label id in offset; verb 1 passes add as true and
                // verb 4 as false, and a negative item id becomes item 0 rather than -1.
                int labelNameId = (int) offset;
                long fqid = targetFqid;
                int itemId = fixItemId(rawItemId, 0);
                boolean add = verbType == 1;
                recordReclassificationGrammar(labelNameId, fqid, itemId, add);
                break;
            }
            case 2 : {
                // The reference verbs map a negative item id to -1 and differ only in the
                // reference type code passed on.
                recordStandardReference(ReferenceTypeCode.EMAILS, offset, targetFqid, fixItemId(rawItemId, -1));
                break;
            }
            case 5 : {
                // miscValue is a label name id here and is resolved to its name before the hook is
                // called.
                recordSemanticReference(offset, atoms().getLabelName(miscValue), targetFqid,
                        fixItemId(rawItemId, -1));
                break;
            }
            case 7 : {
                // REFERENCES goes to the implicit hook instead of the standard one.
                recordImplicitReference(ReferenceTypeCode.REFERENCES, offset, targetFqid, fixItemId(rawItemId, -1));
                break;
            }
            case 8 : {
                recordStandardReference(ReferenceTypeCode.COMMENTS, offset, targetFqid, fixItemId(rawItemId, -1));
                break;
            }
            case 11 : {
                recordStandardReference(ReferenceTypeCode.TRACKBACKS, offset, targetFqid, fixItemId(rawItemId, -1));
                break;
            }
            case 12 : {
                recordStandardReference(ReferenceTypeCode.PINGS, offset, targetFqid, fixItemId(rawItemId, -1));
                break;
            }
            case 14 : {
                long objectFqid = targetFqid;
                int misc = miscValue;
                // lowest bit: flag switched on or off; upper 16 bits: flag type
                boolean flagOn = (misc & 1) != 0;
                // A target of -1, or one equal to this entry's own fqid, counts as acting on the
                // entry itself.
                boolean operatesOnSelf = (objectFqid == this.getFqid() || objectFqid == -1);
                ReferenceTypeCode typeCode = null;
                // Arithmetic shift keeps the sign, so a negative miscValue gives a negative flag
                // type and ends in the warning. Example: 0x20001 gives type 2 with bit 0 set, so
                // LOCKS; 0x20000 gives UNLOCKS.
                int flagType = (misc >> 16);
                switch (flagType) {
                    case 1 :
                        typeCode = (flagOn ? ReferenceTypeCode.PUBLISHES : ReferenceTypeCode.UNPUBLISHES);
                        break;
                    case 2 :
                        typeCode = (flagOn ? ReferenceTypeCode.LOCKS : ReferenceTypeCode.UNLOCKS);
                        break;
                    case 3 :
                        typeCode = (flagOn ? ReferenceTypeCode.HIDES : ReferenceTypeCode.SHOWS);
                        break;
                    default :
                        break;
                }
                // An unmapped flag type is logged and dropped, and no hook is called.
                if (typeCode == null) {
                    reader.log.warn.println("Could not map flag type code ", Integer.valueOf(flagType),
                            " to any status change reference type code in ", this.getTractionId());
                } else {
                    // Only a publish aimed at this entry marks it published; publishing another
                    // entry leaves the flag alone.
                    if (typeCode == ReferenceTypeCode.PUBLISHES && operatesOnSelf) {
                        setPublished(true);
                    }
                    recordStatusChangeGrammar(typeCode, operatesOnSelf, objectFqid);
                }
                break;
            }
            case 15 : {
                recordStandardReference(ReferenceTypeCode.PARENTS, offset, targetFqid, fixItemId(rawItemId, -1));
                break;
            }
            case 16 :
            case 17 :
            case 18 : {
                // Verbs 16 to 18, and any verb without a case below, are logged with their text
                // form and otherwise ignored.
                reader.log.warn.println("Found unexpected '", AbstractGrammar.vc2s(verbWord),
                        "' verb (", Long.valueOf(verbWord), ") in ", this.getTractionId());
                break;
            }
            default : {
                reader.log.warn.println("Unexpected grammar type '", AbstractGrammar.vc2s(verbWord),
                        "' verb (", Long.valueOf(verbWord), ") in ", this.getTractionId());
                break;
            }
        }
    }

    protected abstract void recordStatusChangeGrammar(ReferenceTypeCode typeCode,
            boolean operatesOnSelf, long otherFqid);

    protected abstract void recordReclassificationGrammar(int labelNameId, long targetFqid,
            int itemId, boolean add);

    protected abstract void recordImplicitReference(ReferenceTypeCode standard, long offset,
            long targetFqid, int itemId);

    protected abstract void recordStandardReference(ReferenceTypeCode standard, long offset,
            long targetFqid, int itemId);

    protected abstract void recordSemanticReference(long offset, TsiDbLabelName labelName,
            long targetFqid, int itemId);

    public abstract void recordItemIds(short[] itemIds);

    /**
     * Stores the list, then lets the subclass react through onRecordAttachments, which receives
     * the caller's list rather than the stored field.
     */
    public final void recordAttachments(List<AttachmentField> attachments) {
        this.attachments = CollectionsUtil.arrayList(attachments);
        onRecordAttachments(attachments);
    }

    public final void recordEmailHeaders(List<String> emailHeaders) {
        this.emailHeaders = CollectionsUtil.arrayList(emailHeaders);
    }

    protected abstract void onRecordAttachments(List<AttachmentField> attachments);

    /** ------------------------------------------------------------------- */
    /** UTIL */
    /** ------------------------------------------------------------------- */

    private static final int fixItemId(int itemId, int fallback) {
        // A negative raw id means none, e.g. -1 becomes the fallback, which is 0 for
        // reclassification and -1 for references.
        return (itemId < 0 ? fallback : itemId);
    }

    private static final TsiDbAtomFactory atoms() {
        // Resolved from the current journal info on each call, so it follows whichever journal is
        // current at that moment.
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
    }

}
