package tsi.journal;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.AbstractEntryInfo;
import core.traction.journal.BasicEntryMetadata;
import core.traction.journal.ReclassificationInfo;
import core.traction.journal.RequestModerationParameters;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.journal.record.MultiReclassifyDetails;
import core.traction.journal.record.SingleReclassifyDetails;
import core.traction.sdk.edit.NewRelationship_;
import core.traction.sdk.file.SimpleAttachmentInfo;
import core.traction.sdk.search.NativeFulltextQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;

import tsi.AbstractGrammar;
import tsi.EntryProperties;
import tsi.TsiDbBasicEntryMetadata;
import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbPageName;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.atom.TsiDbUser;
import tsi.entry;
import tsi.eval.MatchItem;
import tsi.fthits;
import tsi.item;
import tsi.pagenamehistory;
import tsi.pump.AttachRec;
import tsi.pump.Inflator;
import tsi.pump.MultiRecatRec;
import tsi.pump.SingleRecatRec;
import tsi.render.ItemToken;
import tsi.render.tokenImg;
import tsi.render.tokenMedia;
import tsi.render.tokenTractionUser;
import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.sdk.Context_;
import tsi.sdk.Entry_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.ReferenceType_;
import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.TsiDbPreviewEntry;
import tsi.sdk.TsiDbReclassificationInfo;
import tsi.sdk.TsiDbReferenceInfo;
import tsi.tsiDb;
import tsi.view.URLspec;
import tsi.view.XRef;
import tsi.view.XRefSet;
import tsi.view.XRefVector;

public final class TsiDbEntryInfo
        extends AbstractEntryInfo<TsiDbJournalInfo, Entry_, entry, Entry_.Item_, TsiDbTractionId, TsiDbPageName, TsiDbAtomFactory> {

    private static final int HISTORY_READ_FLAGS = 2;

    /** @return TsiDb meta for the current journal */
    private static final TsiDbMeta meta() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().meta();
    }

    /** @return Read flags for loading an entry, built from the given options */
    private static final int rf(boolean warpToLatest, boolean applyRecats) {
        int ret = 0;
        if (applyRecats) {
            ret |= 4;
        }
        if (warpToLatest) {
            ret |= 1;
        }
        return ret;
    }

    /** Loads the original entry for <b>fqid</b> with metadata only. */
    private static final entry getOriginalEntryMetadataOnly(long fqid) throws EntryOutOfRangeException {
        return entry.getEntry(tsiDb.Meta.findOriginal(fqid), 10);
    }

    /** 
     * Compute the refid to use for looking up entry history, based on the original entry of <b>fqid</b>.
     * @throws EntryOutOfRangeException 
     */
    static final int getRefIdForHistoryLookup(long fqid) throws EntryOutOfRangeException {
        return getRefIdForHistoryLookup(getOriginalEntryMetadataOnly(fqid));
    }

    /** @see #getRefIdForHistoryLookup(long) */
    private static final int getRefIdForHistoryLookup(entry origMsg) {
        int refid = origMsg.getRefId();
        // A refid of -1 is folded into 0 so both fall through to the message-id case below.
        if (refid == -1) {
            refid = 0;
        }
        int request = origMsg.getRequest();
        // For a zero refid or one of the listed request codes, the history key is the entry's own
        // message id rather than its refid; every other request keeps its refid.
        if (refid == 0 ||
                request == 2 ||
                request == 10 ||
                request == 9 ||
                request == 8 ||
                request == 1 ||
                request == 4) {
            // for these requests the entry's own message id is used
            refid = origMsg.getMessageId();
        }
        return refid;
    }

    /** @return A new object for applying fulltext searches to an entry */
    private static final fthits ftHits() {
        return new fthits();
    }

    /**
     * @param itemId
     * @param direction
     * @param g
     * @return TRUE if <b>g</b> involves <b>itemId</b> at the end given by <b>direction</b>, or if
     * <b>itemId</b> is negative.
     */
    private static final boolean matchesItem(int itemId, int direction, AbstractGrammar<?> g) {
        // A negative item id means no item filter, so every grammar matches.
        if (itemId < 0) {
            return true;
        }
        boolean z = true;
        // Direction 1 checks the source item and direction 2 the direct-object item; any other
        // direction matches every grammar.
        switch (direction) {
            case 1:
                z = (itemId == g.getSourceItemId());
                break;
            case 2:
                z = (itemId == g.getDOItemId());
                break;
        }
        return z;
    }

    /**
     * Create an {@link TsiDbEntryInfo} instance wrapping <b>msg</b> using the FQID <b>fqid</b>.
     * @see #TsiDbEntryInfo(entry) 
     */
    public TsiDbEntryInfo(entry msg, long fqid) {
        super(msg, fqid);
    }

    /** Create a wrapper for details for an at-hand entry message */
    public TsiDbEntryInfo(entry msg) {
        this(msg, msg.getFqid());
    }

    public TsiDbEntryInfo(long fqid, boolean warpToLatest) throws EntryOutOfRangeException {
        this(fqid, warpToLatest, true);
    }

    public TsiDbEntryInfo(long fqid, boolean warpToLatest, boolean applyRecats) throws EntryOutOfRangeException {
        this(fqid, rf(warpToLatest, applyRecats));
    }

    public TsiDbEntryInfo(long fqid, int readFlags) throws EntryOutOfRangeException {
        this(entry.getEntry(fqid, readFlags), fqid);
    }

    /** Two of the <em>TsiDbEntryInfo</em> objects are equal if their FQIDs match. */
    @Override
    public final boolean equals(Object other) {
        if (other instanceof TsiDbEntryInfo otherEntryInfo) {
            if (this.getFqid() == otherEntryInfo.getFqid()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /** Based on the class and the FQID */
    @Override
    public final int hashCode() {
        return Objects.hash(this.getClass(), this.getFqid());
    }

    /** @return TsiDb journal info for the current journal */
    @Override
    public final TsiDbJournalInfo getJournalInfo() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
    }

    /**
     * The original tid for which the at-hand entry represents a revision.
     */
    @Override
    public final TsiDbTractionId getOriginalTractionId() {
        return this.getMsg().getOriginalTractionId();
    }

    /** If the entry representing this info record was erased, return TRUE. */
    @Override
    public final boolean isErased() {
        return entryObj.isExcised();
    }

    /** If this version of the entry was loaded with corrections applied, return TRUE. */
    @Override
    public final boolean isWarpedToLatest() {
        return entryObj.isCorrectionsApplied();
    }

    /**
     * @return The at-hand entry's type.
     */
    @Override
    public final int getType() {
        return entryObj.getEntryType();
    }

    @Override
    public final boolean hasUnpublishedParent(JournalRequest_ jreq) {
        long parentFQID;
        try {
            UserDataInterpreter userData = jreq.ctx.user().getUserDataInterpreter();
            int commentRefMask_ = userData.getCommentReferenceTypeBitmask();
            // Bit 7 is always forced on, so that reference type counts as a comment link whatever
            // the user's settings say.
            commentRefMask_ = commentRefMask_ | (1 << 7);
            Set<String> customCommentTypes_ = null;
            // Bit 0 selects the user's custom comment reference types; they are read only when it
            // is set, and a null set later means no filtering by verb.
            if ((commentRefMask_ & 1) != 0) {
                customCommentTypes_ = userData.getCommentCustomReferenceTypes();
            }
            // The mask is converted only after bit 0 has been tested, because the test works on
            // the raw user bitmask.
            commentRefMask_ = ReferenceType_.convertTypeMask(commentRefMask_);

            XRefSet xrs = new XRefSet(
                    entryObj.getFqid(),
                    entryObj,
                    commentRefMask_,
                    2,
                    false,
                    jreq);

            XRefVector xrv = xrs.getReferences();
            XRef cp = null;
            int sz = xrv.size();
            // With no custom types the first reference is taken as the parent; otherwise the first
            // one whose verb is negative or is a custom comment verb wins.
            if (sz != 0) {
                if (customCommentTypes_ == null) {
                    cp = xrv.elementAt(0);
                } else {
                    for (int i = 0; cp == null && i < sz; ++i) {
                        XRef x = xrv.elementAt(i);
                        int vn = x.verb();
                        if (vn < 0) {
                            cp = x;
                        } else {
                            ReferenceType_ rt = atoms().getReferenceType(vn);
                            if (customCommentTypes_.contains(rt.getVerb())) {
                                cp = x;
                            }
                        }
                    }
                }
            }
            if (cp != null) {
                parentFQID = cp.showFqid();
            } else {
                parentFQID = -1;
            }
        } catch (EntryOutOfRangeException eore) {
            parentFQID = -1;
        }
        // A parent that fails to load is logged and counted as published, so the result is FALSE.
        if (parentFQID != -1) {
            try {
                TsiDbEntryInfo parentInfo = meta().getEntryInfo(parentFQID);
                return !parentInfo.isPublished();
            } catch (EntryOutOfRangeException e) {
                Debug.logWarning(
                        Debug.entry,
                        e,
                        "Failed to load parent FQID " + parentFQID);
            }
        }
        return false;
    }

    /** @return The id of the entry's author. */
    @Override
    public final int getAuthorId() {
        return entryObj.getAuthorId();
    }

    /** @see entry#isPublished() */
    @Override
    public final boolean isPublished() {
        return entryObj.isPublished();
    }

    /** @see entry#isDraft() */
    @Override
    public final boolean isDraft() {
        return entryObj.isDraft();
    }

    /** @see entry#isHidden() */
    @Override
    public final boolean isHidden() {
        return entryObj.isHidden();
    }

    /** Return TRUE if and only if the at-hand entry is visible, which is defined as NOT {@link #isHidden()}. */
    @Override
    public final boolean isVisible() {
        return !entryObj.isHidden();
    }

    /** @see entry#isCurrentDraft() */
    @Override
    public final boolean isCurrentDraft() {
        return entryObj.isCurrentDraft();
    }

    /** @see entry#isCurrentPublished() */
    @Override
    public final boolean isCurrentPublished() {
        return entryObj.isCurrentPublished();
    }

    /** @return TRUE if this entry or another version of it is published; FALSE otherwise. */
    @Override
    public final boolean hasPublishedVersion() {
        if (entryObj.isPublished()) {
            return true;
        }
        return entry.hasPublishedVersion(getFqid());
    }

    /** @see entry#isLocked() */
    @Override
    public final boolean isLocked() {
        return entryObj.isLocked();
    }

    /** The type of the original entry for entries of type 1; otherwise the at-hand entry type */
    @Override
    public final int getRootType() {
        entry useMsg;
        // Only type-1 entries resolve to their original; if the original cannot be loaded the
        // at-hand entry's type is used instead.
        if (entryObj.getEntryType() == 1) {
            try {
                useMsg = getOriginalEntryMetadataOnly(getFqid());
            } catch (EntryOutOfRangeException e) {
                Debug.logWarning(
                        Debug.entry,
                        e,
                        "Unable to load original entry for fqid = " + entryObj);
                useMsg = entryObj;
            }
        } else {
            useMsg = entryObj;
        }
        return useMsg.getEntryType();
    }

    /**
     * Entry status flags, returned as a bitmap.
     */
    @Override
    public final int getStatusFlags() {
        return entryObj.getStatus();
    }

    /** @return The entry's project id */
    @Override
    public final int getProjectId() {
        return entryObj.getProjectId();
    }

    /** @see entry#getFqid() */
    @Override
    public final long getFqid() {
        return this.fqid;
    }

    @Override
    public final Date getDate() {
        return entryObj.getMsgDate();
    }

    @Override
    public final int getItemCount() {
        return entryObj.getNumItems();
    }

    @Override
    public final int getItemIdFromNumber(int itemNumber) {
        return entryObj.itemNum2itemId(itemNumber);
    }

    @Override
    public final SequencedSet<Integer> getItemIds() {
        return ((entry) this.entryObj).getItemIds();
    }

    /** @return TRUE if the at-hand entry has an item associated with <b>itemId</b>; FALSE otherwise */
    @Override
    public final boolean hasItemId(int itemId) {
        return entryObj.hasItemId(itemId);
    }

    /**
     * @param labelId
     * @return The ids of those items in the entry that carry the given label
     */
    @Override
    public final List<Integer> getItemIDsWithLabel(long labelId) {
        ArrayList<Integer> itemIDs = new ArrayList<Integer>();
        Iterator<item> items = ((entry) entryObj).itemIteratorForSdkEntry();
        while (items.hasNext()) {
            item it = items.next();
            for (Integer labelIdObj : it.getLabelIds()) {
                // The Integer label id is unboxed and widened to long for this comparison, so ids
                // are compared by value, not by reference.
                if (labelIdObj == labelId) {
                    itemIDs.add(it.itemId);
                    break;
                }
            }
        }
        return itemIDs;
    }

    @Override
    public final List<Long> getCurrentLabelNameIDs(int itemId) {
        item itm = entryObj.getItemId(itemId);
        if (itm != null) {
            return itm
                    .getLabelIds()
                    .stream()
                    .mapToLong(n -> n.longValue())
                    .boxed()
                    .collect(Collectors.<Long> toList());
        } else {
            return ImmutableList.of();
        }
    }

    @Override
    public final List<TsiDbReferenceInfo> getIncomingReferences(
            int itemId) {
        return getGrammars(AbstractGrammar.VERB_BITMASK_SIGNIFICANT_VERBS,
                1)
                .stream()
                .filter(g -> matchesItem(itemId, 1, g))
                .map(TsiDbReferenceInfo::new)
                .collect(Collectors.toList());
    }

    @Override
    public final List<TsiDbReferenceInfo> getOutgoingReferences(int itemId) {
        return getGrammars(AbstractGrammar.VERB_BITMASK_SIGNIFICANT_VERBS, 2)
                .stream()
                .filter(g -> matchesItem(itemId, 2, g))
                .map(TsiDbReferenceInfo::new)
                .collect(Collectors.toList());
    }

    @Override
    public final List<TsiDbReferenceInfo> getAllReferences(int direction) {
        // 524287 is 2^19 - 1, so the mask covers the low 19 reference-type bits.
        return getGrammars(524287, direction).stream().map(TsiDbReferenceInfo::new).collect(Collectors.toList());
    }

    /**
     * @return The reference grammars of this entry matching <b>mask</b> in the given <b>direction</b>
     */
    public final List<AbstractGrammar<?>> getGrammars(int mask, int direction) {
        ArrayList<AbstractGrammar<?>> grammars = new ArrayList<>();
        try {
            tsiDb.Meta.getReferencesEntry(getFqid(), mask, direction, grammars, null);
        } catch (IOException | EntryOutOfRangeException e) {
            throw new TractionRuntimeException("Unable to retrieve references for " + getFqid(), e);
        }
        return grammars;
    }

    @Override
    public final BasicEntryMetadata getEntryUpdated(RequestModerationParameters moderationParams) {
        // Only type-1 entries report an updated original; for every other type the result is null.
        if (getType() == 1) {
            return TsiDbBasicEntryMetadata.createInstanceForOriginal(fqid, true, moderationParams);
        } else {
            return null;
        }
    }

    @Override
    public final BasicEntryMetadata getSingleModerated(
            RequestModerationParameters moderationParams,
            int referenceTypeCode) {
        // Only the first outgoing target of the converted reference type is used; if there is none
        // the result is null.
        List<AbstractGrammar<?>> targets = getGrammars(
                ReferenceType_.convertTypeMask(referenceTypeCode), 2);
        if (targets.isEmpty()) {
            return null;
        }
        return TsiDbBasicEntryMetadata.createInstanceForOriginal(
                targets.getFirst().getDOFqid(), true, moderationParams);
    }

    @Override
    public final boolean hasEmailHeaders() {
        return entryObj.hasEmailHeaders();
    }

    @Override
    protected final EmailHeaders createEmailHeaders() {
        return MailUtil.createEmailHeadersFromRawLines(((entry) entryObj).getRawEmailHeaderLines());
    }

    /** @return The entry's maximum UI id if it is positive; 1 otherwise. */
    @Override
    public final int getNextAttachmentNumber() {
        int ret = entryObj.getUiIdMax();
        // A zero or negative UI id maximum maps to 1, so numbering always starts at 1 or above.
        if (ret > 0) {
            return ret;
        }
        return 1;
    }

    /**
     * @return The page names from the entry's name history, resolved for <b>moderationParams</b>; an empty
     *         list if the history could not be loaded.
     */
    @Override
    public final List<TsiDbPageName> getPageNames(ModerationMode mode, RequestModerationParameters moderationParams,
            boolean applyCorrections) {
        ArrayList<pagenamehistory> nameHistory = null;
        try {
            // Drafts ask for name history with mode 0, other entries with mode 2.
            nameHistory = tsiDb.Meta.pn.getPageNames(
                    getFqid(), entryObj.isDraft() ? 0
                            : 2, applyCorrections);
        } catch (IOException | EntryOutOfRangeException e) {
            Debug.logWarning(
                    Debug.entry,
                    e,
                    "Failed to load name history for " + this);
        }
        // A failed load leaves nameHistory null, which turns into an empty result instead of an
        // exception.
        if (nameHistory == null) {
            nameHistory = new ArrayList<>();
        }
        ArrayList<TsiDbPageName> ret = new ArrayList<>(nameHistory.size());
        for (pagenamehistory cur : nameHistory) {
            ret.add(atoms().getHistoricName(cur.name, cur.targetNameId, moderationParams));
        }
        return ret;
    }

    @Override
    public final Entry_ getEntry(JournalRequest_ jreq) {
        TsiDbTractionId id = this.getMsg().getTractionId();
        // A preview has no stored entry to load, so null is returned here instead of querying the
        // store.
        if (id.isPreview()) {
            Debug.logWarning(this + " refers to a preview, and an Entry instance cannot be retrieved from here.");
            return null;
        }
        try {
            return Entry_.forNormal(TsiDbAdminFactory.getCurrentTsiDbJournalInfo(), this.fqid, getNormalEntry(jreq), jreq);
        } catch (Exception e) {
            Debug.logError(e, "Failed to retrieve Entry_ for an existing TsiDbEntryInfo " + id);
            return null;
        }
    }

    /** @return TRUE if the entry was loaded with either of the content-stripping read flags */
    private final boolean entryLoadedWithoutContent() {
        int flags = entryObj.getflags();
        // Flag bits 8 and 0x40 mark a load without content; either one is enough.
        if (((flags & 8) == 0) &&
                ((flags & 0x40) == 0)) {
            return false;
        } else {
            return true;
        }
    }

    private final entry getNormalEntry(JournalRequest_ jreq) throws EntryOutOfRangeException {
        // Reload with the same read flags, minus the content-stripping bits
        int useFlags = entryObj.getflags() &
                ~8 &
                ~0x40;
        long useFqid;
        // An entry with corrections applied carries the latest content under a different fqid, so
        // the reload starts from the original fqid.
        if (entryObj.isCorrectionsApplied()) {
            useFqid = tsiDb.Meta.findOriginal(this.fqid);
        } else {
            useFqid = this.fqid;
        }
        // The read flags kept here include the corrections flag, so the reload still applies the
        // latest version.
        return Entry_.getEntry(useFqid, useFlags, jreq);
    }

    @Override
    public final List<TsiDbEntryInfo> getHistory() {
        List<TsiDbEntryInfo> ret = new ArrayList<>();
        try {
            // One history fqid that fails to load ends the loop, so the list returned holds only
            // the entries loaded before it.
            for (Long fqidObj : getHistoryIds()) {
                ret.add(new TsiDbEntryInfo(entry.getEntry(fqidObj.longValue(), HISTORY_READ_FLAGS)));
            }
        } catch (EntryOutOfRangeException e) {
            Debug.logWarning(
                    Debug.entry,
                    e,
                    "Failed to load history for " + entryObj);
        }
        return ret;
    }

    @Override
    public final List<? extends ReclassificationInfo> getReclassificationInfo() {
        ArrayList<AbstractGrammar<?>> grammars = new ArrayList<>();
        try {
            // Mask 18 in direction 2 reads this entry's outgoing reclassification references.
            tsiDb.Meta.getReferencesEntry(getFqid(),
                    18,
                    2, grammars, null);
        } catch (IOException | EntryOutOfRangeException e) {
            // If the references cannot be read, the warning is logged and the result is an empty
            // list.
            Debug.logWarning(e, "Unable to retrieve references for " + getFqid());
        }
        //a LinkedHashSet drops duplicates while preserving order
        Set<TsiDbReclassificationInfo> ret = new LinkedHashSet<>();
        CollectionsUtil.addConvertedFromIterable(grammars, ret, TsiDbReclassificationInfo::new);
        return new ArrayList<>(ret);
    }

    @Override
    public final SingleReclassifyDetails getSingleReclassifyDetails(URLspec url) {
        int itemCount = entryObj.getNumItems();
        // Single-reclassify details exist only when item 0 is itself a single-recat encoding;
        // later items add to them only if they share that encoding.
        if (itemCount == 0) {
            return null;
        }
        item item0 = entryObj.getItemAt(0);
        if (item0 == null) {
            return null;
        }
        if (Inflator.getEncodingType(item0.inflator) != Inflator.Type.SINGLE_RECAT) {
            return null;
        }
        SingleReclassifyDetails ret = new SingleReclassifyDetails();
        SingleRecatRec.loadDetailsFromEncoding(ret, item0.inflator, url, atoms().getProject(getProjectId()));
        if (itemCount > 1) {
            for (int i = 1; i < itemCount; i++) {
                item anotherItem = entryObj.getItemAt(i);
                if (anotherItem != null && Inflator.getEncodingType(anotherItem.inflator) == Inflator.Type.SINGLE_RECAT) {
                    SingleRecatRec.loadDetailsFromEncoding(ret, anotherItem.inflator, url, atoms().getProject(getProjectId()));
                }
            }
        }
        return ret;
    }

    @Override
    public final MultiReclassifyDetails getMultiReclassifyDetails(URLspec url) {
        int itemCount = entryObj.getNumItems();
        // Same rule as for single reclassification: item 0 must be a multi-recat encoding, and
        // only matching later items are merged in.
        if (itemCount == 0) {
            return null;
        }
        item item0 = entryObj.getItemAt(0);
        if (item0 == null) {
            return null;
        }
        if (Inflator.getEncodingType(item0.inflator) != Inflator.Type.MULTI_RECAT) {
            return null;
        }
        MultiReclassifyDetails ret = new MultiReclassifyDetails();
        MultiRecatRec.loadDetailsFromEncoding(ret, item0.inflator, url, atoms().getProject(getProjectId()));
        if (itemCount > 1) {
            for (int i = 1; i < itemCount; i++) {
                item anotherItem = entryObj.getItemAt(i);
                if (anotherItem != null && Inflator.getEncodingType(anotherItem.inflator) == Inflator.Type.MULTI_RECAT) {
                    MultiRecatRec.loadDetailsFromEncoding(ret, anotherItem.inflator, url, atoms().getProject(getProjectId()));
                }
            }
        }
        return ret;
    }

    /** For editing, split the RS expressions on all items of the at-hand entry into editable
     *  relationships and other expressions. */
    @Override
    public final void loadRelationshipsForEdit(
            Context_ ctx,
            Collection<NewRelationship> editableRelationships,
            Collection<String> otherRsExpressions) {
        TsiDbProject proj = atoms().getProject(this.getProjectId());
        int sz = entryObj.getNumItems();
        for (int n = 0; n < sz; n++) {
            item curitem = entryObj.getItemAt(n);
            if (curitem != null) {
                Vector<String> rslist = curitem.uiRS;
                if (rslist != null) {
                    URLspec url = new URLspec();
                    url.setProj(proj.getName());
                    url.setUserContext(ctx.getUserContext());
                    int lsz = rslist.size();
                    for (int i = 0; i < lsz; ++i) {
                        String currs = rslist.elementAt(i);
                        RsResponse res = RsProcessor.lookup(currs, url, 1);
                        RsResponseEntry rese = res.getResult();
                        // Result type 3 is a relationship expression; only those without a subject
                        // can be edited, and all others are kept as raw expressions.
                        switch (rese.type) {
                            case 3:
                                if (rese.subject != null) {
                                    otherRsExpressions.add(currs);
                                } else {
                                    // A verb with no project is bound to the entry's project
                                    // before it is turned into a string, so the relationship keeps
                                    // its scope when saved.
                                    if (rese.verb.projectName == null) {
                                        rese.verb.projectName = proj.getName();
                                    }
                                    // The "parents" relationship is dropped entirely: it goes into
                                    // neither collection.
                                    if (!"parents".equals(rese.verb.value)) {
                                        editableRelationships.add(new NewRelationship_(rese.verb.toString(), rese.object.toString()));
                                    }
                                }
                                break;
                            default:
                                otherRsExpressions.add(currs);
                        }
                    }
                }
            }
        }
    }

    /**
     * For editing, split the labels of <b>entryItem</b> as follows:
     * <ul>
     * <li>If the context's security manager allows using the label on an edit, then
     *  if that label is a {@link LabelType#ENTRY} label, add its traction id to <b>editableEntryLabels</b>,
     *  otherwise add the label name to <b>editableItemLabels</b>.
     * <li>Otherwise, add the RS expression representing this label to <b>otherRsExpressions</b>.
     * </ul>
     * @param ctx
     * @param entryItem - The item for which to query its label ids
     * @param editableItemLabels
     * @param editableEntryLabels
     * @param otherRsExpressions
     */
    @Override
    public final void loadLabelsForEdit(
            Context_ ctx, Entry_.Item_ entryItem,
            Collection<LabelName> editableItemLabels,
            Collection<TractionId> editableEntryLabels,
            Collection<String> otherRsExpressions) {
        TractionSecurityManager_ security = ctx.security();
        for (TsiDbLabelName labelName : Iterables
                .transform(
                        ((item) entryItem.getRawItem())
                                .getLabelIdsLong(),
                        atoms()::getLabelName)) {
            if (security.checkUseLabelOnEditQ(labelName)) {
                if (LabelType.ENTRY == labelName.getType()) {
                    editableEntryLabels.add(labelName.getTractionId());
                } else {
                    editableItemLabels.add(labelName);
                }
            } else {
                otherRsExpressions.add(labelName.getRapidSelectorFormat());
            }
        }
    }

    @Override
    public final boolean isTextOnly() {
        return entryObj.getEntryProperties().isTextOnly;
    }

    @Override
    public final List<MatchItem> findMatchingItems(NativeFulltextQuery query, Set<Integer> eligibleItemIds) {
        Map<Integer, Integer> sv;
        try {
            // An I/O failure is logged and yields an empty match list, not an exception.
            sv = ftHits().findInItem(entryObj, query, eligibleItemIds);
        } catch (IOException e) {
            Debug.logError(
                    e,
                    "Unexpected exception attempting to apply a fulltext search; are the index files present and readable?");
            sv = null;
        }
        if (sv != null) {
            if (Debug.eval.enabled()) {
                Debug.eval.println(query, " returned ", sv);
            }
            List<MatchItem> matchingItems = new ArrayList<>();
            for (Map.Entry<Integer, Integer> e : sv.entrySet()) {
                matchingItems.add(MatchItem.getScored(e.getKey(), e.getValue()));
            }
            return matchingItems;
        } else {
            return ImmutableList.of();
        }
    }

    /** @see entry#getEntryTypeString() */
    @Override
    public final String getCustomEntryType() {
        return entryObj.getEntryTypeString();
    }

    /** If the at-hand entry has an item with an attachment inflator, then this
     *  method will return that item's ID; -1 otherwise, or if the entry is erased.
     */
    public final int getAttachmentInflatorItemId() {
        // An erased entry never reports an attachment item, even if its items still carry one.
        if (isErased()) {
            return -1;
        }
        int sz = getItemCount();
        for (int i = 0; i < sz; i++) {
            item curitem = entryObj.getItemAt(i);
            if ((curitem != null) && (curitem.inflator != null)) {
                if (Inflator.getEncodingType(curitem.inflator) == Inflator.Type.ATTACHMENT) {
                    return curitem.itemId;
                }
            }
        }
        return -1;
    }

    /** Just like getAttachmentInflatorItemId, except -1 is returned if the attachment
     *  inflator item has any content tokens in it.*/
    public final int getAttachmentInflatorItemIdForNewVersion() {
        int inflatorItemId = getAttachmentInflatorItemId();
        if (inflatorItemId == -1) {
            return -1;
        }
        item i = entryObj.getItemId(inflatorItemId);
        // An attachment item that also holds content tokens cannot be reused for a new version, so
        // -1 is returned.
        if (i.hasContentTokens()) {
            return -1;
        } else {
            return inflatorItemId;
        }
    }

    /*
     * Elements can be null
     */
    public final Iterator<item> rawItems() {
        return CollectionsUtil
                .convertingIterator(itemNumberIterator(), itemNumber2ItemFun);
    }

    /** rawItems without the null elements */
    private final Iterator<item> nonNullItems() {
        return Iterators.filter(rawItems(), Objects::nonNull);
    }

    @Override
    public final IndexEntryType.ClassifyEntryData getIndexEntryTypeClassifyEntryData() {
        return entryObj.getClassifyEntryData();
    }

    /**
     * @return List of all attachment infos for the entry; for an entry warped to the latest version,
     * they are looked up by the original entry's id
     * @see core.traction.sdk.file.SimpleAttachmentInfo
     */
    @Override
    public final List<SimpleAttachmentInfo> getAttachmentInfos() {
        AttachRec rec = entryObj.getAttachmentInflator();
        if (rec == null) {
            // A fresh mutable empty list is returned when there is no attachment inflator, while
            // the other path returns an immutable copy.
            return new ArrayList<>(0);
        }
        TsiDbTractionId entryId;
        if (isWarpedToLatest()) {
            // For a warped entry the attachment infos are keyed by the original entry's id.
            entryId = (TsiDbTractionId) entryObj.getTractionId().original();
        } else {
            entryId = entryObj.getTractionId();
        }
        return ImmutableList.copyOf(rec.getAttachmentInfos(entryId));
    }

    @Override
    protected final TsiDbAtomFactory atoms() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
    }

    /**
     * @return The label name ids of all items of the entry, in item order
     */
    @Override
    public final Set<Long> getCurrentLabelNameIds() {
        // Duplicates across items are removed, and first-seen order is kept.
        Set<Long> labelNameIds = new LinkedHashSet<>();
        getAllCurrentLabelNameIdsIterator().forEachRemaining(labelNameIds::add);
        return labelNameIds;
    }

    private final Iterator<Long> getAllCurrentLabelNameIdsIterator() {
        return Iterators
                .concat(
                        Iterators
                                .transform(
                                        Iterators.transform(nonNullItems(),
                                                item::getLabelIdsLong),
                                        Iterable::iterator));
    }

    /**
     * Iterator of integers that counts from zero to the entry's item count - 1
     * @see #rawItems()
     */
    private final Iterator<Integer> itemNumberIterator() {
        // The range ends at count - 1; with zero items it runs from 0 to -1, so that case depends
        // on intRangeIterator producing nothing.
        return CollectionsUtil.intRangeIterator(0, entryObj.getNumItems() - 1);
    }

    /**
     * Function mapping an item number
     * to a <b>tsi</b> {@link item}.
     */
    private final Function<Integer, item> itemNumber2ItemFun = new Function<Integer, item>() {

        @Override
        public final item apply(Integer itemNumberObj) {
            return ((entry) TsiDbEntryInfo.this.entryObj).getItemAt(itemNumberObj.intValue());
        }
    };

    @Override
    public final Set<TsiDbUser> getMentionedUsers() {
        //preserve the order
        Set<TsiDbUser> users = new LinkedHashSet<>();
        Iterables
                .transform(allMentionUserTokens(),
                        tokenTractionUser::tsiDbUser)
                .forEach(users::add);
        return users;
    }

    /** Collects the attachment ids of embedded images and media (including media previews).
     *  If the entry was loaded without content, the full entry is loaded and scanned instead.
     */
    @Override
    public final List<TsiDbTractionId> getEmbeddedMediaIds(JournalRequest_ jreq) {
        // A content-stripped load has no tokens to scan, so the full entry is loaded and scanned
        // instead; if that load fails, the stripped entry is scanned and the result may be empty.
        if (entryLoadedWithoutContent()) {
            try {
                return (new TsiDbEntryInfo(getNormalEntry(jreq))).getEmbeddedMediaIds(jreq);
            } catch (Exception e) {
                Debug.logError(e, "Failed to load normal entry with content for " + this);
            }
        }
        List<TsiDbTractionId> ids = new ArrayList<>();
        for (ItemToken token : allTokens()) {
            if (token instanceof tokenImg) {
                CollectionsUtil.addIfNotNull((TsiDbTractionId) ((tokenImg) token).getAttachment(), ids);
            } else if (token instanceof tokenMedia) {
                CollectionsUtil.addIfNotNull(((tokenMedia) token).getAttachment(), ids);
                CollectionsUtil.addIfNotNull(((tokenMedia) token).getPreviewAttachment(), ids);
            }
        }
        return ids;
    }

    /**
     * @return the entry label name for this entry, as provided by the atom factory
     */
    @Override
    public final LabelName getEntryLabelName() {
        return atoms().getEntryLabelName(this);
    }

    /** Returns a preview entry built from this entry's type and refid, with a single item holding
     *  the passed title and content, or null if this entry's {@link Entry_} cannot be retrieved.
     */
    @Override
    public final Entry getEntryWithAlternativeContent(
            JournalRequest_ jreq,
            String title, String content, boolean richText,
            List<FileData> attachments,
            List<PageNameState> pageNames) {
        Entry_ realEntry = getEntry(jreq);
        if (realEntry == null) {
            return null;
        }
        // The preview keeps this entry's type and refid so that it renders in the same context;
        // the final 0 is passed through unchanged.
        entry msg = entry.newEntry(jreq.ctx.getUser().getId(), entryObj.getEntryType(), entryObj.getRefId(), 0);
        msg.initForSdk(jreq);
        item it = new item();
        // Title and content share one item and are separated by a blank line, which suggests the
        // first line is read as the title.
        it.inputText = title + "\r\n\r\n" + content;
        msg.appendItemRaw(it);
        // Base post flags 3; rich text adds bit 8.
        int flags = 3;
        if (richText) {
            flags |= 8;
        }
        tsiDb.postRecord(msg, (short) getProjectId(), flags, attachments, jreq);
        return TsiDbPreviewEntry.createInstance(getJournalInfo(), jreq, msg, attachments, pageNames);
    }

    /** The at-hand entry's properties */
    @Override
    public final EntryProperties getEntryProperties() {
        return entryObj.getEntryProperties();
    }

    /** @return The FQIDs of the entry's history; an empty list if they could not be loaded */
    public final List<Long> getHistoryIds() {
        try {
            // History is keyed by project and the refid worked out by getRefIdForHistoryLookup, so
            // every revision of one original shares a key.
            return meta().getHistoryIds(getProjectId(), getRefIdForHistoryLookup(getFqid()));
        } catch (EntryOutOfRangeException e) {
            Debug.logWarning(Debug.entry, e, "Failed to load history for " + this);
            return new ArrayList<>(0);
        }
    }

    @Override
    protected final GetProperty getPropertiesRaw() {
        return entryObj.getEntryProperties();
    }

    /** All tokens of all items of the entry */
    public final Iterable<ItemToken> allTokens() {
        return Iterables
                .concat(Iterables
                        .transform(this::nonNullItems, item::getTokens));
    }

    private final Iterable<tokenTractionUser> allMentionUserTokens() {
        return Iterables
                .filter(
                        Iterables
                                .filter(allTokens(), tokenTractionUser.class),
                        tokenTractionUser::wasMentionStyle);
    }

    /** TRUE iff the entry is a preview */
    @Override
    public final boolean isPreview() {
        return this.getMsg().isPreview();
    }

    /** TRUE iff the entry's request is 3 */
    public final boolean hasUpdates() {
        // Request code 3 is the only one that counts as having updates.
        if (this.getMsg().getRequest() == 3) {
            return true;
        } else {
            return false;
        }
    }

}
