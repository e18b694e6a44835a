/*
 * Converts one journal entry read through a TsiDbReader into the record objects of the journal
 * model. After init resets the per-entry state, content tokens are appended to the current
 * tokenized item, while labels, references, status changes and reclassifications go into a
 * separate grammar-token list. Each ItemWithTokens appends a fresh tokenized item to the per-entry
 * list and becomes the current item number. The copyTo methods then fill records. copyToRecord
 * prepends the grammar tokens to the first (title) item and sets the erased flag, which
 * copyToArticleRecord reads afterwards, so that order matters.
 */
package core.traction.util.journal;

import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.util.MailUtil;

import core.traction.journal.content.token.ConfiguredToken;
import core.traction.journal.content.token.EntryId;
import core.traction.journal.content.token.LabelToken;
import core.traction.journal.content.token.ReclassificationToken;
import core.traction.journal.content.token.RelationshipToken;
import core.traction.journal.content.token.StatusChangeToken;
import core.traction.journal.content.token.Token;
import core.traction.journal.content.token.TokenizedItem;
import core.traction.journal.content.token.TokenizedItemList;
import core.traction.journal.record.AttachmentField;
import core.traction.journal.record.ContentEntryEditRecord;
import core.traction.journal.record.ContentEntryRecord;
import core.traction.journal.record.EmailHeaderField;
import core.traction.journal.record.EntryRecord;
import core.traction.journal.record.ErasureRecord;
import core.traction.journal.record.MultiReclassifyRecord;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.SingleReclassifyRecord;
import core.traction.journal.record.StatusChangeRecord;
import core.traction.journal.record.TractionIdField;
import core.traction.journal.record.UserField;
import core.traction.sdk.util.AtomUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.mail.Header;

import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbTractionId;
import tsi.entry;

/**
 * Encapsulates the details for a Traction Entry (user content).
 */
public final class EntryRecordDetails extends MsgRecordDetails<EntryRecordDetails.ItemWithTokens> {
    
    /**
     * One list for erased entries, shared by all instances, built lazily on first use and then
     * handed to every erased record.
     */
    private static TokenizedItemList erasedEntryTokenizedItemList;

    /**
     * Collected across the whole entry rather than per item; null until the first grammar token
     * arrives, so readers go through getGrammarTokens.
     */
    private ArrayList<Token> grammarTokens;
    /**
     * The entry's tokenized items in creation order; copyToRecord hands this same object to the
     * record, so later changes to it show in the record.
     */
    private TokenizedItemList currentEntryItems;
    /**
     * Index in currentEntryItems of the most recently created item, or -1 before any item exists.
     */
    private int currentItemNumber;
    
    /**
     * Index of the item that was current when attachments were recorded, or -1; copyToRecord
     * removes that item.
     */
    private int attachmentInflatorItemNumber;
    
    public final class ItemWithTokens extends Item {
        private final ArrayList<Token> currentTokens;
        private final TokenizedItem tokenizedItem = new TokenizedItem();
        
        /**
         * Wiring the item's token list to currentTokens means tokens added through addToken land
         * directly in the tokenized item.
         */
        private ItemWithTokens(int itemId) {
            tokenizedItem.setItemId(itemId);
            currentTokens = new ArrayList<>();
            tokenizedItem.getTokenList().tokens = currentTokens;
            // Read before the add, so the size equals the new item's index: with two items
            // present, the third gets number 2.
            currentItemNumber = currentEntryItems.tokenizedItems.size();
            currentEntryItems.tokenizedItems.add(tokenizedItem);
        }
    }
    
    public EntryRecordDetails(TsiDbReader<?, ?, ?> reader) {
        super(reader);
    }

    @Override
    public void init(int projectId, int entryId, int authorId, long rawDate) {
        // All per-entry state is reset here, so one instance can be reused across entries as long
        // as init runs first for each.
        super.init(projectId, entryId, authorId, rawDate);
        grammarTokens = null; //these are for Entries only: they're not cleared when new items are created.
        currentEntryItems = new TokenizedItemList();
        currentItemNumber = -1;
        attachmentInflatorItemNumber = -1;
    }

    @Override
    protected final ItemWithTokens createNewItem(int itemId) {
        return new ItemWithTokens(itemId);
    }

    @Override
    protected final void onRecordAttachments(List<AttachmentField> attachments) {
        //Attachment "inflation" creates tokenized items under the hood: keep track of this item so it can be removed later
        attachmentInflatorItemNumber = currentItemNumber;
    }

    @Override
    public final void recordEntryLabel(int labelNameId) {
        addGrammarToken(new LabelToken(AtomUtil.labelNameIdInt2LabelNameIdLong(labelNameId)));
    }

    @Override
    protected final void recordStatusChangeGrammar(ReferenceTypeCode typeCode,
            boolean operatesOnSelf, long objectFqid) {
        // A self-targeting status change carries no target; otherwise the target is the whole
        // entry, marked by item id -1.
        addGrammarToken(new StatusChangeToken(typeCode.code, operatesOnSelf ? null : new EntryId(objectFqid, -1, null)));
    }

    @Override
    protected final void recordReclassificationGrammar(
            int labelNameId, long targetFqid, int itemId, boolean add) {
        // The single label id goes into the token's add list or its remove list, never both,
        // depending on the add flag.
        ArrayList<Long> labelIds = new ArrayList<>(1);
        labelIds.add(Long.valueOf(AtomUtil.labelNameIdInt2LabelNameIdLong(labelNameId)));
        addGrammarToken(new ReclassificationToken(
                new EntryId(targetFqid, itemId, null),
                add ? labelIds : null, add ? null : labelIds, false));
    }

    @Override
    protected final void recordStandardReference(ReferenceTypeCode referenceTypeCode,
            long subjectFqid, long objectFqid, int objectItemId) {
        // The code of the reference type doubles as the relationship type and its name as the
        // display name.
        recordReference(referenceTypeCode.code, referenceTypeCode.name, objectFqid, objectItemId);
    }

    @Override
    protected final void recordImplicitReference(ReferenceTypeCode referenceTypeCode,
            long subjectFqid, long objectFqid, int objectItemId) {
        // FIXME: For now, do nothing
    }
    
    @Override
    protected final void recordSemanticReference(long subjectFqid,
            TsiDbLabelName labelName, long objectFqid, int objectItemId) {
        // Semantic references use the label name's id, widened to the long form, as the
        // relationship type, so they share one token shape with standard references.
        recordReference(AtomUtil.labelNameIdInt2LabelNameIdLong(labelName.getId()), labelName.getShortName(),
                objectFqid, objectItemId);
    }
    
    private final void recordReference(long referenceType, String referenceTypeName,
            long objectFqid, int objectItemId) {
        addGrammarToken(new RelationshipToken(referenceType, referenceTypeName,
                new EntryId(objectFqid, objectItemId, null)));
    }

    /*
     * Figure out which current tokenized output items correspond to which user-level display item IDs.
     */
    @Override
    public final void recordItemIds(short[] itemIds) {
        // itemIds[i] is an index into the tokenized items and i is the display ID to give it; for
        // {1, -1, 0}, item 1 gets ID 0, position 1 is skipped, and item 0 gets ID 2.
        ArrayList<TokenizedItem> tokenizedItems = currentEntryItems.getTokenizedItems();
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == -1) {
                continue;
            }
            // An index past the end of the list is logged, not thrown, so the remaining IDs are
            // still assigned.
            try {
                tokenizedItems.get(itemIds[i]).setItemId(i);
            } catch (IndexOutOfBoundsException e) {
                try {
                    // Stays silent when the entry is excised or has no items; an error from the
                    // lookup itself only goes to the info log.
                    if (!entry.getEntry(this.getFqid(), 0).isExcised() && !tokenizedItems.isEmpty()) {
                        reader.log.warn.println("No such item number ", itemIds[i], " to be assigned ID ", i,
                                " in ", this.getTractionId(), ": there are ",
                                tokenizedItems.size(), " items and the entry is not marked as having been excised.");
                    }
                } catch (Exception seriouslyEx) { 
                    seriouslyEx.printStackTrace(reader.log.info);
                }
            }
        }
    }

    /*
     * Standardize the way in which tokens are added; a new item is created if there is none yet.
     */
    public final void addToken(Token t) {
        // A token that arrives before any item exists forces a new item so it is not lost; the
        // warning flags the unexpected order.
        if (hasNoCurrentItem()) {
            reader.log.warn.println("Forced to initialize the current tokens list due to token ",
                    t.getClass().getName(), reader.debugIn());
            setupNewItem();
        }
        getCurrentItem().currentTokens.add(t);
    }

    /*
     * This should be used for any and all "grammar" element/tokens.
     */
    public final void addGrammarToken(Token t) {
        getGrammarTokens().add(t);
    }

    public final ArrayList<Token> getGrammarTokens() {
        // Created lazily, so an entry without grammar elements keeps the field null, which
        // insertGrammarTokens treats as nothing to insert.
        if (grammarTokens == null) {
            grammarTokens = new ArrayList<>();
        }
        return grammarTokens;
    }
    
    
    
    
    public final void copyToRecord(EntryRecord rec, boolean draftSupported) {
        rec.user = UserField.fromUser(getAuthorUser());
        rec.date = getDate();
        // insertGrammarTokens must run before the list is attached and the inflator item is
        // removed, since it edits the first item of the same list.
        rec.tractionId = TractionIdField.fromTractionId(getTractionId());
        insertGrammarTokens(rec);
        rec.tokenizedItemList = currentEntryItems;
        // Only removed when the recorded index is above zero and still inside the list, so the
        // title item at index 0 is never taken out here.
        if (attachmentInflatorItemNumber > 0 &&
                currentEntryItems.tokenizedItems.size() > attachmentInflatorItemNumber) {
            currentEntryItems.tokenizedItems.remove(attachmentInflatorItemNumber);
            reader.log.info.println("Removed attachment inflator item number ", attachmentInflatorItemNumber,
                    " in ", this.getTractionId());
        }
        rec.props = getEntryProperties();
        // Without draft support every entry is published; otherwise the entry's own published
        // state decides.
        rec.published = !draftSupported || isPublished();
        rec.hidden = false;
        try {
            // An erased entry is forced to unpublished and hidden; if loading the entry fails, it
            // is treated as not erased, the error is logged, and the other fields keep their
            // values.
            rec.erased = entry.getEntry(this.getFqid(), 0).isExcised();
            if (rec.erased) {
                rec.published = false;
                rec.hidden = true;
            }
        } catch (Exception e) {
            rec.erased = false;
            reader.log.err.println("Could not load ", this.getTractionId(), ":");
            e.printStackTrace(reader.log.err);
        }
    }
    
    private final void insertGrammarTokens(EntryRecord rec) {
        // Reclassify records get their grammar tokens through their own title item, so they are
        // skipped here.
        switch (rec.getType()) {
        case SINGLE_RECLASSIFY:
        case MULTI_RECLASSIFY:
            return; //no grammar elements are added to these record types
        default:
            if (rec.erased || grammarTokens == null || grammarTokens.isEmpty()) {
                return;
            }
        }
        TokenizedItem titleItem; 
        // When no item exists, a new empty title item is appended so the grammar tokens still have
        // a home.
        if (currentEntryItems.tokenizedItems.isEmpty()) {
            reader.log.warn.println("Had to create title item to store grammar tokens in ", this.getTractionId());                
            titleItem = new TokenizedItem();
            currentEntryItems.tokenizedItems.add(titleItem);
        } else {
            titleItem = currentEntryItems.tokenizedItems.getFirst();
        }
        ArrayList<? extends Token> existingTitleItemTokens = titleItem.getTokenList().tokens;
        // Grammar tokens go before the existing title tokens: grammar [L, R] and title [T] become
        // [L, R, T].
        ArrayList<Token> newTitleItemTokens = new ArrayList<>(grammarTokens.size() + existingTitleItemTokens.size());
        newTitleItemTokens.addAll(grammarTokens);
        newTitleItemTokens.addAll(existingTitleItemTokens);
        titleItem.getTokenList().tokens = newTitleItemTokens;
    }
    
    
    
    
    
    
    
    /**
     * For a normal Entry.
     */
    public final void copyToArticleRecord(ContentEntryRecord rec) {
        // Depends on rec.erased having been set by copyToRecord; erased entries get the shared
        // placeholder list instead of their own items.
        if (rec.erased) {
            rec.tokenizedItemList = getErasedEntryTokenizedItemList();
        }
        rec.entryType = getArticleEntryType(getType());
        rec.customEntryType = getCustomEntryType();
        rec.nextAttachmentNumber = getNextAttachmentNumber();
        ArrayList<String> emailHeaders = getEmailHeaders();
        // Header lines that MailUtil cannot parse are dropped; a null header list leaves
        // rec.emailHeaders unchanged.
        if (emailHeaders != null) {
            rec.emailHeaders = new ArrayList<>(emailHeaders.size());
            for (String rawHeader : emailHeaders) {
                Header h = MailUtil.headerLineToHeader(rawHeader);
                if (h == null) {
                    continue;
                }
                rec.emailHeaders.add(EmailHeaderField.fromProcessedAndRawHeader(h, rawHeader));
            }
        }
        rec.attachments = getAttachments();
    }
    
    /**
     * For an editing entry.
     */
    public final void copyToEditRecord(ContentEntryEditRecord rec) {
        rec.edit = TractionIdField.fromTractionId(getRefTractionId());
        // The project comes from this entry's details, not from the referenced entry.
        rec.edit.project = ProjectField.fromProject(getProject());
    }

    /**
     * For a single-reclassify operation.
     */
    public final void copyToSingleReclassifyRecord(SingleReclassifyRecord rec) {
        rec.target = TractionIdField.fromTractionId(getRefTractionId());
        // Built from the current grammar tokens, so it must be called after all grammar has been
        // recorded.
        rec.tokenizedItemList = getSingleReclassifyEntryTokenizedItemList();
        rec.details = getSingleRecatDetails();
        rec.published = true; //assume that all reclassification records are published!
    }
    
    /**
     * For a multi-reclassify operation.
     */
    public final void copyToMultiReclassifyRecord(MultiReclassifyRecord rec) {
        rec.tokenizedItemList = getMultiReclassifyEntryTokenizedItemList();
        rec.details = getMultiRecatDetails();
        rec.published = true; //assume that all reclassification records are published!
    }

    /**
     * For an erasure operation.
     */
    public final void copyToErasureRecord(ErasureRecord rec) {
        ArrayList<TsiDbTractionId> erasureTargets = getErasureTargets();
        // With no erasure targets, rec.target is left unset.
        if (erasureTargets != null) {
            rec.target = new ArrayList<>(erasureTargets.size());
            for (TractionId id : erasureTargets) {
                rec.target.add(TractionIdField.fromTractionId(id));
            }
        }
        rec.published = true; //assume that all erasure targets are published
    }

    public final void copyToStatusChangeRecord(StatusChangeRecord rec) {
        // Throws for any entry type outside the six mapped status-change types.
        rec.action = getStatusChangeActionKeyword(getType()).getActionName();
        rec.published = true; //assume that all status changes are published.
    }
    
    
    
    private static final TokenizedItem getOneConfiguredTokenItem(int itemId,
            String rawFormat, String tokenName, HashMap<String, String> properties,
            ArrayList<Token> prependTokens
    ) {
        ConfiguredToken token = new ConfiguredToken();
        token.setRawFormat(rawFormat);
        token.setName(tokenName);
        token.setAttributes(properties);
        // The prepend list is copied, so adding the configured token never changes the caller's
        // list, such as the shared grammarTokens.
        ArrayList<Token> tokenList = prependTokens == null || prependTokens.isEmpty() ? new ArrayList<Token>(1) : new ArrayList<Token>(prependTokens);
        tokenList.add(token);
        TokenizedItem item = new TokenizedItem();
        item.setItemId(itemId);
        item.getTokenList().tokens = tokenList;
        return item;
    }
    
    private static final TokenizedItemList getErasedEntryTokenizedItemList() {
        // Not guarded against concurrent first calls; the same instance is returned on every later
        // call.
        if (erasedEntryTokenizedItemList == null) {
            ArrayList<TokenizedItem> oneItemList = new ArrayList<>(1);
            oneItemList.add(getOneConfiguredTokenItem(0, "/token erasedtitle", "erasedtitle", null, null));
            erasedEntryTokenizedItemList = new TokenizedItemList(oneItemList);
        }
        return erasedEntryTokenizedItemList;
    }
    

    /*
     * Builds the title and body items for a single reclassification record.
     */
    private final TokenizedItemList getSingleReclassifyEntryTokenizedItemList() {
        ArrayList<TokenizedItem> itemList = new ArrayList<>(2);
        // Title item with ID 0 carries the grammar tokens ahead of its configured token; the body
        // item gets ID -1.
        itemList.add(getOneConfiguredTokenItem(0, "/token sreclasstitle", "sreclasstitle", null, grammarTokens));
        itemList.add(getOneConfiguredTokenItem(-1, "/token sreclassbody", "sreclassbody", null, null));
        return new TokenizedItemList(itemList);
    }
    
    /*
     * Builds the title and body items for a multi-reclassification record.
     */
    private final TokenizedItemList getMultiReclassifyEntryTokenizedItemList() {
        ArrayList<TokenizedItem> itemList = new ArrayList<>(2);
        // Same two-item layout as the single-reclassify list, using the multi-reclassify tokens.
        itemList.add(getOneConfiguredTokenItem(0, "/token mreclasstitle", "mreclasstitle", null, grammarTokens));
        itemList.add(getOneConfiguredTokenItem(-1, "/token mreclassbody", "mreclassbody", null, null));
        return new TokenizedItemList(itemList);
    }



    /**
     * Given an old-style, dedicated type of Traction entry type, return the dttag
     * value for the newer DTTAG-based field, "entry-type". Entry types that have no
     * mapping are listed as type 0.
     *
     * @param type the old-style Traction entry type 
     * @return the dttag value
     */
    public static final int getArticleEntryType(int type) {
        // Both -1 and 0 map to 100; any type not listed, such as 5, falls to the default and
        // returns 0.
        switch(type) {
        case -1:
        case 0:                                         return 100;
        case 3:                                         return 1;
        case 10:                                        return 4;
        case 11:                                        return 151;
        case 12:                                        return 150;
        case 13:                                        return 5;
        case 23:                                        return 14;
        case 24:                                        return 15;
        case 25:                                        return 16;
        case 26:                                        return 17;
        default:                                        return 0;
        }
    }
    
    /**
     * Map an entry type to a status change keyword
     */
    private static final NewStatusChange.StatusChangeAction getStatusChangeActionKeyword(int type) {
        // Only types 17 to 22 have an action; any other type raises a RuntimeException, which
        // copyToStatusChangeRecord does not catch.
        switch (type) {
        case 17:
            return NewStatusChange.StatusChangeAction.PUBLISH_EXACT;
        case 18:
            return NewStatusChange.StatusChangeAction.UNPUBLISH_EXACT;
        case 19:
            return NewStatusChange.StatusChangeAction.LOCK;
        case 20:
            return NewStatusChange.StatusChangeAction.UNLOCK;
        case 21:
            return NewStatusChange.StatusChangeAction.HIDE_EXACT;
        case 22:
            return NewStatusChange.StatusChangeAction.SHOW_EXACT;
        default:
            throw new RuntimeException("Cannot map entry type " + type + " to a status change action!");
        }
    }
}
