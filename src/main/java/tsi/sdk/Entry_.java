/*
 * Wraps one journal database record (an entry) as an SDK entry, and derives its dates, authors,
 * URLs, references, labels, comments and page names from that record and from the journal's
 * metadata and atom factory. The static factory methods first check whether the record is a
 * preview. They then resolve the entry ID, using the record's own fqid when the given one is
 * negative, and pass the call on to the ten-argument createInstance. For record request code 3,
 * createInstance also loads the corrected original and checks history-read permission. Most
 * derived data is loaded on first use and cached in mutable fields that only a new instance
 * resets. The anonymous entryItemData object gives the shared item layer access to the record's
 * items, and it calls back into this class for references, comments and label statuses.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.ItemReferenceSet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.CollectionPageNameIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.token.PseudoToken;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Heading;

import core.traction.sdk.AbstractEntry;
import core.traction.sdk.AbstractItem;
import core.traction.sdk.EntryItemData;
import core.traction.sdk.ItemCollection;
import core.traction.sdk.LabelData;
import core.traction.sdk.LabelInstance;
import core.traction.sdk.LabelInstancesLabelSet;
import core.traction.sdk.LabelsQueryImpl;
import core.traction.sdk.SimpleLabelInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbPageName;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.atom.TsiDbUser;
import tsi.entry;
import tsi.item;
import tsi.journal.TsiDbEntryInfo;
import tsi.journal.TsiDbMeta;
import tsi.journal.dbdriver;
import tsi.pagenamehistory;
import tsi.pump.Inflator;
import tsi.pump.RecatSummary;
import tsi.render.tokenConfigured;
import tsi.syntheticitem;
import tsi.tsiDb;

public class Entry_
        extends AbstractEntry<TsiDbJournalInfo, entry, item, TsiDbProject, TsiDbUser, TsiDbTractionId, TsiDbPageName, TsiDbAtomFactory>
{
    /**
     * Per-item index of an entry's references, built once from a full reference set and keyed by
     * the item each reference points at.
     */
    static final class ItemReferences
    {
        /**
         * Walks references in both directions and files each one under r.getObjectItemId(). Each
         * element is cast to Reference_ to reach that method, so a set yielding another Reference
         * class would throw ClassCastException here.
         */
        static final ItemReferences createInstance(ReferenceSet refs)
        {
            ReferenceIterator iter = refs.getAllReferences(Reference.DIRECTION_BOTH);
            ItemReferences itemRefs = new ItemReferences();
            while(iter.hasNext()) {
                Reference_ r = (Reference_)iter.next();
                itemRefs.getOrCreate(r.getObjectItemId()).addReference(r);
            }
            return itemRefs;
        }

        private ItemReferences() {}

        /**
         * Returns the set for itemId, creating and storing an empty one the first time, so callers
         * get a non-null set even for an item with no references.
         */
        public final ItemReferenceSet_ getOrCreate(int itemId)
        {
            return id2set.computeIfAbsent(itemId, id -> new ItemReferenceSet_());
        }

        private final Map<Integer, ItemReferenceSet_> id2set = new HashMap<>();
    }

    /**
     * Same as the two-argument form with findOriginalFirst true, so the history is always resolved
     * from the original of the given fqid.
     */
    public static final List<Long> getCompleteEntryHistory(long fqid)
    {
        return getCompleteEntryHistory(fqid, true);
    }

    /**
     * When findOriginalFirst is set, the fqid is first mapped to its original through
     * tsiDb.Meta.findOriginal. It is then split into project and record ids for the current
     * journal's history lookup. An EntryOutOfRangeException is logged and becomes an empty list.
     */
    public static final List<Long> getCompleteEntryHistory(long fqid, boolean findOriginalFirst)
    {
        try {
            if(findOriginalFirst) {
                fqid = tsiDb.Meta.findOriginal(fqid);
            }

            return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().meta().getHistoryFqids(entry.projid(fqid), entry.recid(fqid));
        } catch(EntryOutOfRangeException exc) {
            Debug.logWarning(Debug.sdk, exc, "Complete entry history failed");
            return new ArrayList<>(0);
        }
    }

    /**
     * Loads the record and then applies initForSdk with the same request, so records fetched
     * through this helper are always initialised for SDK use before they are returned.
     */
    public static final entry getEntry(long fqmessid, int readflags, JournalRequest_ jreq)
            throws EntryOutOfRangeException
    {
        entry msg = entry.getEntry(fqmessid, readflags, jreq);
        msg.initForSdk(jreq);
        return msg;
    }

    /**
     * Reloads the exact version under newJreq and re-runs initForSdk with the new request,
     * mirroring getEntry so the reloaded record is bound to the new request.
     */
    public static final entry getReloadedEntry(entry msg, JournalRequest_ newJreq)
    {
        entry reloaded = msg.reloadExact(newJreq);
        reloaded.initForSdk(newJreq);
        return reloaded;
    }

    /**
     * The cast requires the context's driver to be a dbdriver; any other driver type throws
     * ClassCastException.
     */
    public static final dbdriver journalFd(Context_ ctx)
    {
        return (dbdriver)ctx.getDriver();
    }

    /**
     * A negative fqmessid means "take the id from the record". For example, -1 yields the id of
     * msg.getFqid(), while 42 yields the id of 42 whatever msg holds.
     */
    public static final TsiDbTractionId getEntryId(TsiDbJournalInfo journalInfo, long fqmessid, entry msg)
    {
        return journalInfo.atoms().getEntryId(fqmessid >= 0 ? fqmessid : msg.getFqid());
    }

    /**
     * Uses the same fqid choice as getEntryId, but also passes the preview info from msg's own
     * traction id, so the resulting id names the preview.
     */
    public static final TsiDbTractionId getPreviewEntryId(
            TsiDbJournalInfo journalInfo,
            long fqmessid,
            entry msg)
    {
        return journalInfo.atoms().getPreviewEntryId(fqmessid >= 0 ? fqmessid : msg.getFqid(),
                msg.getTractionId().getPreviewInfo());
    }

    /**
     * Builds a plain wrapper with no label, comment, query, search or reference context. Preview
     * records are refused with IllegalArgumentException and go through forPreview instead.
     */
    public static final Entry_ forNormal(TsiDbJournalInfo journalInfo, long fqmessid, entry msg, CJournalRequest jrequest)
    {
        if(msg.isPreview()) {
            throw new IllegalArgumentException(msg + " is a preview entry.");
        }
        return createInstance(journalInfo, getEntryId(journalInfo, fqmessid, msg), msg, jrequest);
    }

    /**
     * Builds through forNormal using the result's fqid. It then overrides the sort date with the
     * result's and sets the result id to the update's fqid as a decimal string.
     */
    public static final Entry_ forUpdated(
            TsiDbJournalInfo journalInfo,
            TsiDbUpdatedEntryResult result,
            entry msg,
            CJournalRequest jrequest)
    {
        if(msg.isPreview()) {
            throw new IllegalArgumentException(msg + " is a preview entry.");
        }

        Entry_ created = forNormal(journalInfo, result.getFqid(), msg, jrequest);
        created.setSortDate(result.getSortDate());
        created.setResultId(String.valueOf(result.getUpdateFqid()));
        return created;
    }

    /**
     * Mirror of forNormal for previews: only preview records are accepted, and the id comes from
     * getPreviewEntryId.
     */
    public static final Entry_ forPreview(TsiDbJournalInfo journalInfo, long fqmessid, entry msg, CJournalRequest jrequest)
    {
        if(!msg.isPreview()) {
            throw new IllegalArgumentException(msg + " is not a preview entry.");
        }
        return createInstance(journalInfo, getPreviewEntryId(journalInfo, fqmessid, msg), msg, jrequest);
    }

    /**
     * The reference becomes sourceReference, the last createInstance argument; every other
     * optional argument stays null.
     */
    public static final Entry_ forReference(TsiDbJournalInfo journalInfo, long fqmessid, entry msg, CJournalRequest jrequest, Reference reference)
    {
        if(msg.isPreview()) {
            throw new IllegalArgumentException(msg + " is a preview entry.");
        }
        return createInstance(journalInfo, getEntryId(journalInfo, fqmessid, msg), msg, jrequest, null, null, null, null, null, reference);
    }

    /**
     * commentReferenceType fills the seventh createInstance position; the other optional arguments
     * are null.
     */
    public static final Entry_ forComment(
            TsiDbJournalInfo journalInfo,
            long fqmessid,
            entry msg,
            CJournalRequest jrequest,
            ReferenceType commentReferenceType)
    {
        if(msg.isPreview()) {
            throw new IllegalArgumentException(msg + " is a preview entry.");
        }
        return createInstance(journalInfo, getEntryId(journalInfo, fqmessid, msg), msg, jrequest, null, null, commentReferenceType, null, null, null);
    }

    /**
     * The labels query becomes labeledEntryQuery, the first optional createInstance argument.
     */
    public static final Entry_ forLabels(
            TsiDbJournalInfo journalInfo,
            long fqmessid,
            entry msg,
            CJournalRequest jrequest,
            LabelsQueryImpl<TsiDbLabelName> labels)
    {
        if(msg.isPreview()) {
            throw new IllegalArgumentException(msg + " is a preview entry.");
        }
        return createInstance(journalInfo, getEntryId(journalInfo, fqmessid, msg), msg, jrequest, labels, null, null, null, null, null);
    }

    /**
     * Both the labels query and the label-change request come from result. The id is resolved
     * through id(), which treats only exactly -1 as "use the record's fqid".
     */
    public static final Entry_ forLabelsChanged(
            TsiDbJournalInfo journalInfo,
            long fqmessid,
            entry msg,
            CJournalRequest jrequest,
            TsiDbLabelsChangedEntryResult result)
    {
        if(msg.isPreview()) {
            throw new IllegalArgumentException(msg + " is a preview entry.");
        }

        TsiDbLabelsChangedRequest addrem = result.getLabelsChangedRequest();
        Entry_ ret = createInstance(journalInfo, id(journalInfo, fqmessid, msg), msg, jrequest, addrem.getQuery(), addrem, null, null, null, null);
        // Only sort orders 21 and 22 take the result's sort date. Under any other order the entry
        // keeps the sort date it got at construction.
        int sortOrder = jrequest.getSortOrder();
        if(sortOrder == 22 || sortOrder == 21) {
            ret.setSortDate(result.getSortDate());
        }
        return ret;
    }

    /**
     * Works like forUpdated, but the sort date and result id come from the thread result.
     * exploreThread is also called on the new entry before it is returned.
     */
    public static final Entry_ forActiveThread(
            TsiDbJournalInfo journalInfo,
            TsiDbActiveThreadsEntryResult result,
            entry msg,
            CJournalRequest jrequest)
    {
        if(msg.isPreview()) {
            throw new IllegalArgumentException(msg + " is a preview entry.");
        }
        Entry_ created = forNormal(journalInfo, result.getFqid(), msg, jrequest);
        created.setSortDate(result.getDate());
        created.setResultId(String.valueOf(result.getThreadMemberFqid()));
        created.exploreThread();
        return created;
    }

    /**
     * The database query fields are stored as dbQueryResult; every other optional context is null.
     */
    public static final Entry_ forDatabaseResult(
            TsiDbJournalInfo journalInfo,
            long fqid,
            entry msg,
            CJournalRequest jrequest,
            Map<String, String> dbQueryResult)
    {
        if(msg.isPreview()) {
            throw new IllegalArgumentException(msg + " is a preview entry.");
        }
        return createInstance(journalInfo, getEntryId(journalInfo, fqid, msg), msg, jrequest, null, null, null, dbQueryResult, null, null);
    }

    /**
     * Creates an Entry from a search result.
     * @param searchResult The search result.
     * @see #forNormal forNormal()
     * @see #forDatabaseResult forDatabaseResult()
     */
    public static final Entry_ forSearchResult(
            TsiDbJournalInfo journalInfo,
            long fqid,
            entry msg,
            CJournalRequest jrequest,
            SearchResult<?> searchResult)
    {
        if(msg.isPreview()) {
            throw new IllegalArgumentException(msg + " is a preview entry.");
        }
        // searchResult is the ninth createInstance argument; label, comment, database and
        // reference context stay null.
        return createInstance(journalInfo, getEntryId(journalInfo, fqid, msg), msg, jrequest, null, null, null, null, searchResult, null);
    }

    /**
     * Unlike getEntryId, only -1 selects msg's own fqid. Any other value, including other
     * negatives, is looked up as given.
     */
    private static final TsiDbTractionId id(TsiDbJournalInfo journalInfo, long fqmessid, entry msg)
    {
        if(fqmessid == -1) {
            return journalInfo.atoms().getEntryId(msg.getFqid());
        }
        return journalInfo.atoms().getEntryId(fqmessid);
    }

    /**
     * Creates a user-facing Entry from TractionDB data.
     * @param journalInfo Journal to construct the Entry object from.
     * @param tractionId ID of this entry.
     * @param msg Entry object fetched for the entry
     * @param jrequest Main user journal request that applies to the entry.
     */
    public static Entry_ createInstance(
            TsiDbJournalInfo journalInfo,
            TsiDbTractionId tractionId,
            entry msg,
            CJournalRequest jrequest)
    {
        return createInstance(journalInfo, tractionId, msg, jrequest, null, null, null, null, null, null);
    }

    /**
     * Creates a user-facing Entry from TractionDB data.
     * @param journalInfo Journal to construct the Entry object from.
     * @param tractionId ID of this entry.
     * @param msg Entry object fetched for the entry
     * @param jrequest Main user journal request that applies to the entry.
     * @param labeledEntryQuery The query based on which the entry was selected (if this is a category result).
     * @param commentReferenceType Comment type (or null if the entry is not a comment).
     * @param dbQueryResult The fields returned by the query (may be null).
     * @param sourceReference Reference that this entry was selected from (if this is a reference result).
     */
    public static Entry_ createInstance(
            TsiDbJournalInfo journalInfo,
            TsiDbTractionId tractionId,
            entry msg,
            CJournalRequest jrequest,
            LabelsQueryImpl<TsiDbLabelName> labeledEntryQuery,
            TsiDbLabelsChangedRequest addrem,
            ReferenceType commentReferenceType,
            Map<String,String> dbQueryResult,
            SearchResult<?> searchResult,
            Reference sourceReference)
    {
        // The cast requires the request to be a JournalRequest_; its ctx is used below for the
        // history permission check.
        JournalRequest_ jreq = (JournalRequest_)jrequest;
        TsiDbEntryInfo entryInfo = msg.createEntryInfo();
        TsiDbTractionId originalId;
        TsiDbEntryInfo originalEntryInfo;
        boolean canSeeUpdates;

        // For request code 3 the record has a corrected original. History visibility is checked
        // against tractionId, the corrected entry is fetched with read flags 8, and that entry's
        // id and info become the original.
        if(msg.getRequest() == 3) {
            canSeeUpdates = jreq.ctx.getSecurityManager().checkReadHistoryQ(tractionId);
            entry origMsg = msg.getCorrectedEntry(8, jreq);
            originalId = journalInfo.atoms().getEntryId(origMsg.getFqid());
            originalEntryInfo = origMsg.createEntryInfo();
        }
        else {
            // Otherwise the entry is its own original, no original info is kept and updates count
            // as invisible, so hasUpdates will return false.
            originalId = tractionId;
            originalEntryInfo = null;
            canSeeUpdates = false;
        }

        return new Entry_(journalInfo, tractionId, originalId, entryInfo, originalEntryInfo, jreq, labeledEntryQuery, commentReferenceType, dbQueryResult, searchResult, sourceReference, addrem, canSeeUpdates);
    }

    /**
     * The record lives inside the entry info passed to the constructor, and every record-backed
     * getter below reads through this method.
     */
    public final entry getMsg()
    {
        return entryInfo.getMsg();
    }

    @Override
    public final int getEntryType()
    {
        return getMsg().getEntryType();
    }

    @Override
    public final boolean wasErased()
    {
        return getMsg().isExcised();
    }

    @Override
    public final boolean isTextOnly()
    {
        return getMsg().getEntryProperties().isTextOnly;
    }

    @Override
    public final Entry.MetadataDisplayVolume getMetadataDisplayVolume()
    {
        return getMsg().getEntryProperties().headerVolume;
    }

    /**
     * A null generator falls back to the context URL's generator. When corrections are applied,
     * the link is to the single entry, preferring the original id if an original was loaded; an
     * exact record links to its exact version.
     */
    @Override
    public final String getTitleURL(TractionUrlGenerator urlgen)
    {
        if(urlgen == null) {
            urlgen = ctx().getUrl().getUrlGenerator();
        }

        if(getMsg().isCorrectionsApplied()) {
            if(originalEntryInfo != null) {
                return urlgen.singleEntry(originalId);
            }
            else {
                return urlgen.singleEntry(tractionId);
            }
        }
        else {
            return urlgen.exactEntry(tractionId);
        }
    }

    /**
     * For a corrected entry the author is the original version's user, not the user of the loaded
     * record; getUpdateAuthor reports the latter.
     */
    @Override
    public final User getAuthor()
    {
        if(originalEntryInfo == null) {
            return atoms().getUser(getMsg().getUserId());
        }
        return atoms().getUser(originalEntryInfo.getMsg().getUserId());
    }

    /**
     * Reloads the record by tractionId's fqid with read flags 8 and compares its user id with the
     * context user. A load failure is logged and reported as not mine.
     */
    @Override
    public final boolean isMine()
    {
        try {
            return getEntry(tractionId.getFqid(), 8, jreq()).getUserId() == ctx().user().getId();
        }
        catch(EntryOutOfRangeException exc) {
            Debug.logWarning(Debug.sdk, exc, "Unable to load entry " + tractionId + "?");
            return false;
        }
    }

    /**
     * The original's date is used only when an original exists, corrections are applied and the
     * entry is not an update. For example, a corrected normal entry shows its first posting date,
     * while an update entry shows its own date.
     */
    @Override
    public final Date getDate()
    {
        entry msg = getMsg();

        if(originalEntryInfo != null && msg.isCorrectionsApplied() && getEntryType() != Entry.Type.UPDATE) {
            return originalEntryInfo.getMsg().getMsgDate();
        }
        else {
            return msg.getMsgDate();
        }
    }

    /**
     * True only when createInstance both granted history read and loaded an original, which
     * happens only for request code 3.
     */
    @Override
    public final boolean hasUpdates()
    {
        if(canSeeUpdates && originalEntryInfo != null) {
            return true;
        }
        return false;
    }

    /**
     * When updates are visible, the loaded record's user is the updater; otherwise this falls back
     * to getAuthor, so both methods return the same user.
     */
    @Override
    public final User getUpdateAuthor()
    {
        if(hasUpdates()) {
            return atoms().getUser(getMsg().getUserId());
        }
        else {
            return getAuthor();
        }
    }

    /**
     * Asks the metadata for the latest version visible under the request's moderation parameters.
     * A result of -1 means none was found, and the loaded record's own date is returned instead.
     */
    @Override
    public final Date getDateUpdated()
    {
        long latestfqid = meta().getLatestInMode(tractionId.getFqid(), jreq().getRequestModerationParameters());
        if(latestfqid == -1) {
            return getMsg().getMsgDate();
        }
        return tsiDb.Meta.getEntryDate(latestfqid);
    }

    /**
     * Built on the first call and cached; later calls return the same set, and only a reload,
     * which creates a new instance, starts over.
     */
    @Override
    public final ReferenceSet getReferences()
    {
        if(references == null) {
            references = loadReferences();
        }
        return references;
    }

    /**
     * Uses the cached incoming comment count, computing it on the first call.
     */
    @Override
    public final boolean hasComments()
    {
        fillInCommentCount();
        return allItemsCommentCount > 0;
    }

    /**
     * The label instances are loaded once and cached, but a new LabelSet view is created on every
     * call.
     */
    @Override
    public final LabelSet getAllLabels()
    {
        if(allLabels == null) {
            allLabels = loadAllLabels();
        }
        return LabelInstancesLabelSet.createInstance(this, allLabels);
    }

    /**
     * Computing the comment flag also stores commentTargetItem as a side effect, and
     * getCommentTarget returns that stored item.
     */
    @Override
    protected final boolean getInitIsComment()
    {
        return fillInCommentTarget();
    }

    /**
     * Returns null whenever isComment is false, even if a target item was stored.
     */
    @Override
    public final Item getCommentTarget()
    {
        return isComment() ? commentTargetItem : null;
    }

    /**
     * Page names are read for the loaded version, which differs from tractionId when corrections
     * are applied. Table 0 is used in draft preview mode and 2 otherwise.
     */
    @Override
    public final PageNameIterator getPageNames()
    {
        entry msg = getMsg();
        TractionId versionId = getLoadedVersionId();

        int whichtable = 0;
        if(!mainJRequest.isDraftPreviewMode(null, versionId)) {
            whichtable = 2;
        }

        List<PageName> pagenames;
        try {
            List<pagenamehistory> history = tsiDb.Meta.pn.getPageNames(
                    versionId.getFqid(), whichtable, msg.isCorrectionsApplied());
            pagenames = TsiDbJournal.pagenamehistory2pagename(journalInfo, history, jreq(), false, false, false);
            Collections.sort(pagenames);
        }
        catch(Exception e) {
            Debug.logError(e, "Failed to load page names for entry " + tractionId + " (using version " + versionId + ")");
            pagenames = Collections.emptyList();
        }

        return new CollectionPageNameIterator(pagenames);
    }

    @Override
    public final int getCommentCount()
    {
        if(Debug.comments.enabled()) {
            return 0;
        }

        // The count covers incoming comment references across all items and is computed only once
        // per instance.
        fillInCommentCount();
        return allItemsCommentCount;
    }

    @Override
    public final int getStatus()
    {
        return getMsg().getStatus();
    }

    @Override
    public final boolean isDraft()
    {
        return getMsg().isDraft();
    }

    @Override
    public final boolean isPublished()
    {
        return getMsg().isPublished();
    }

    @Override
    public final boolean isLocked()
    {
        return getMsg().isLocked();
    }

    @Override
    public final boolean isHidden()
    {
        return getMsg().isHidden();
    }

    /**
     * A published version exists when the traction id reports a current published id under this
     * context.
     */
    @Override
    public final boolean hasPublished()
    {
        if(getCurrentPublishedId() == null) {
            return false;
        }
        return true;
    }

    /**
     * The draft permission is checked first, so a user who cannot read drafts gets false even if a
     * draft exists, and no draft lookup is made.
     */
    @Override
    public final boolean hasDraft()
    {
        if(!ctx().getSecurityManager().checkReadDraftQ(tractionId)) {
            return false;
        }
        if(getCurrentDraftId() == null) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean isCurrentPublished()
    {
        return getMsg().isCurrentPublished();
    }

    @Override
    public final boolean isCurrentDraft()
    {
        return getMsg().isCurrentDraft();
    }

    @Override
    public final TractionId getCurrentDraftId()
    {
        return tractionId.getCurrentDraftId(ctx());
    }

    @Override
    public final TractionId getCurrentPublishedId()
    {
        return tractionId.getCurrentPublishedId(ctx());
    }

    /**
     * An entry is exact when its record has no corrections applied, so it shows that specific
     * version rather than the corrected view.
     */
    @Override
    public final boolean isExact()
    {
        return ! getMsg().isCorrectionsApplied();
    }

    /**
     * The constructor only accepts a TsiDbEntryInfo, so casting the base-class field back to it
     * holds.
     */
    public final TsiDbEntryInfo tsiDbEntryInfo()
    {
        return (TsiDbEntryInfo)entryInfo;
    }

    /**
     * Returns null when no original was loaded, which is every case except request code 3.
     */
    public final TsiDbEntryInfo originalTsiDbEntryInfo()
    {
        return (TsiDbEntryInfo)originalEntryInfo;
    }

    /**
     * Returns the internal Traction journal record type of this entry.  Can be used
     * to distinguish among entry types whose functionality is treated the same way through the API.
     */
    public final int getRawJournalRecordType()
    {
        return getMsg().getRequest();
    }

    /**
     * Returns the internal Traction journal record type of this entry represented
     * as a string.  See also {@link #getRawJournalRecordType}.
     */
    public final String getRawJournalRecordTypeName()
    {
        // Codes 11 and 12 get names of their own, which the API entry type name would not tell
        // apart. Every other code falls back to getEntryTypeName.
        String name;
        int rawType = getRawJournalRecordType();

        switch(rawType) {
            case 11:
                name = "emailreceived";
                break;

            case 12:
                name = "emailcontent";
                break;

            default:
                name = getEntryTypeName();
                break;
        }

        return name;
    }

    @Override
    protected final TsiDbMeta meta()
    {
        return journalInfo.meta();
    }

    @Override
    protected final TsiDbAtomFactory atoms()
    {
        return journalInfo.atoms();
    }

    /**
     * Keeps the same record, ids, original info and query context, but binds them to newJreq. The
     * new instance starts with empty caches, so references, labels and comments are reloaded under
     * the new request.
     */
    @Override
    protected final Entry_ reloadImpl(JournalRequest_ newJreq)
    {
        return new Entry_(
                journalInfo, tractionId, originalId, tsiDbEntryInfo(), originalTsiDbEntryInfo(),
                newJreq, (LabelsQueryImpl)labelsQuery, commentReferenceType, dbQueryResult, searchResult, sourceReference,
                addRem, canSeeUpdates);
    }

    /**
     * Unlike reloadImpl, the record itself is reloaded exactly under newJreq. The original info
     * and canSeeUpdates are carried over unchanged.
     */
    @Override
    protected final Entry_ reloadExactImpl(JournalRequest_ newJreq)
    {
        return new Entry_(
                journalInfo, tractionId, originalId, getReloadedEntry(getMsg(), newJreq).createEntryInfo(), originalTsiDbEntryInfo(),
                newJreq, (LabelsQueryImpl)labelsQuery, commentReferenceType, dbQueryResult, searchResult, sourceReference,
                addRem, canSeeUpdates);
    }

    /**
     * A fresh item collection is built from entryItemData on each call, using the request given
     * rather than the main one.
     */
    @Override
    protected final ItemCollection<item> loadItems(JournalRequest_ useJreq)
    {
        return ItemCollection.createInstance(entryItemData, useJreq);
    }

    @Override
    protected final EntryItemData<item> getEntryItemData()
    {
        return entryItemData;
    }

    /**
     * Cached after the first call and computed with the main request.
     */
    @Override
    public final RecatSummary getReclassificationSummary()
    {
        if(recatSummary == null) {
            recatSummary = getMsg().getReclassificationSummary(ctx(), mainJRequest);
        }
        return recatSummary;
    }

    @Override
    protected final boolean wasSelfPublished()
    {
        // Projects without published/draft support always count as self-published
        if(!tsiDb.Meta.getProjectAttributes((short)tractionId.project().getId()).supportsPublishedDraft()) {
            return true;
        }

        // A positive moderation self-reference to the exact version means an explicit self-publish
        boolean explicitSelfPublish = getReferences().getReferences(ReferenceType.PUBLISHES, Reference.DIRECTION_INCOMING).stream()
                        .filter(this::isSelfReferenceToExact)
                        .anyMatch(Reference::isPositive);
        if(explicitSelfPublish) {
            return true;
        }
        // Same-entry references of any version are left out here, so only moderation changes made
        // from other entries are compared.
        List<Reference> moderationStatusChangeRefs = getReferences().getReferences(ReferenceType.PUBLISHES, Reference.DIRECTION_INCOMING).stream()
                        .filter(r -> ! tractionId.isSameEntry(r.getTractionId())).toList();

        // Otherwise the earliest moderation change from another entry decides
        Reference earliest = null;
        // Keeps the reference with the earliest date; on equal dates the first one found stays,
        // because after() is false for them.
        for(Reference ref : moderationStatusChangeRefs) {
            if(earliest == null || earliest.getDate().after(ref.getDate())) {
                earliest = ref;
                continue;
            }
        }

        // With no outside moderation change, the record's own published flag decides. Otherwise
        // the entry counts as self-published when the earliest change is not positive.
        if(earliest == null) {
            return getMsg().isPublished();
        }
        else {
            return ! earliest.isPositive();
        }
    }

    @Override
    protected final Icon loadFirstEmbeddedImage()
    {
        // For volumes 'c' and 'n' the images are read from this instance. For any other volume the
        // entry is first reloaded under a clean journal request, and the image is taken from that
        // copy.
        return switch(mainJRequest.getVolume()) {
            case 'c', 'n' -> loadFirstEmbeddedImageImpl();
            default -> reloadImpl((JournalRequest_)ctx().createCleanJournalRequest()).loadFirstEmbeddedImageImpl();
        };
    }

    public final TsiDbJournalInfo getJournalInfo()
    {
        return journalInfo;
    }

    /**
     * Outgoing comment references point from this entry to the entry it comments on;
     * fillInCommentTarget reads the first one.
     */
    final ReferenceIterator getOutgoingCommentReferences()
    {
        return getCommentReferencesImpl(Reference.DIRECTION_OUTGOING);
    }

    /**
     * Both directions are built by CustomCommentReferences. A new iterator is made on every call
     * and nothing is cached here.
     */
    final ReferenceIterator getCommentReferencesImpl(int direction)
    {
        return CustomCommentReferences.createInstance(this, direction).build();
    }

    /**
     * Returns the references to the given item, building the per-item index on first use.
     */
    private final ItemReferenceSet getItemReferences(int itemNo)
    {
        if(itemReferences == null) {
            itemReferences = ItemReferences.createInstance(getReferences());
        }
        return itemReferences.getOrCreate(itemNo);
    }

    /**
     * Returns null when this entry was not built from a label-change result. Otherwise the
     * label-change request computes the statuses for the item and ids.
     */
    private final List<Label.Status> getLabelStatuses(AbstractItem<item> item, List<Long> ids)
    {
        if(addRem == null) {
            return null;
        }
        return addRem.includeRequestedCategoriesAndDetermineStatuses(item, ids);
    }

    /**
     * When corrections are applied, the record is a different version than tractionId, so its own
     * fqid is turned into an id; otherwise tractionId already names the loaded version.
     */
    private final TractionId getLoadedVersionId()
    {
        entry msg = getMsg();
        if(msg.isCorrectionsApplied()) {
            return atoms().getEntryId(msg.getFqid());
        }
        return tractionId;
    }

    /**
     * Fqid counterpart of getLoadedVersionId, using the same corrections-applied rule.
     */
    private final long getLoadedVersionFqid()
    {
        entry msg = getMsg();
        if(msg.isCorrectionsApplied()) {
            return msg.getFqid();
        }
        return tractionId.getFqid();
    }

    /**
     * Returns the item's incoming comment references, or null when none were filed for that item
     * id.
     */
    private final List<Reference> comments_from_map(int item_no)
    {
        List<Reference> list = getItemCommentList(item_no);
        if(list != null) {
            return list;
        }
        else {
            return null;
        }
    }

    /**
     * Returns 0 for an item with no filed comments instead of failing on the null list.
     */
    private final int getItemCommentCount(int item_no)
    {
        List<Reference> list = getItemCommentList(item_no);
        return list != null ? list.size() : 0;
    }

    /**
     * A value of -1 marks the count as not yet computed. The first call counts all incoming
     * comment references over every item.
     */
    private final void fillInCommentCount()
    {
        if(allItemsCommentCount != -1) {
            return;
        }
        allItemsCommentCount = getIncomingCommentReferences().size();
    }

    private final void fillInCommentMap()
    {
        if(itemId2CommentReferences != null) {
            return;
        }
        // The map is assigned before the loop, so the fillInCommentMap call inside
        // getCommentReferencesForItem returns at once instead of rebuilding it.
        itemId2CommentReferences = new HashMap<>();
        ReferenceIterator iter = getIncomingCommentReferences();
        while(iter.hasNext()) {
            Reference_ cur = (Reference_)iter.next();
            int itemid = cur.assocItemId();
            // References with no associated item (-1) are filed under item 0.
            if(itemid == -1) {
                itemid = 0;
            }
            getCommentReferencesForItem(itemid).add(cur);
        }
    }

    /**
     * Creates an empty list on demand and returns the stored list itself, so add() on it updates
     * the map.
     */
    private final List<Reference> getCommentReferencesForItem(int itemId)
    {
        fillInCommentMap();

        return itemId2CommentReferences.computeIfAbsent(itemId, k -> new ArrayList<>());
    }

    /**
     * Unlike getCommentReferencesForItem, this never creates a list, so unknown items give null.
     */
    private final List<Reference> getItemCommentList(int itemId)
    {
        fillInCommentMap();
        return itemId2CommentReferences.get(itemId);
    }

    private final ReferenceSet_ loadReferences()
    {
        int baseflags = 0;
        // Flag 0x10000 is set for exact records and for update entries, and left off only for
        // corrected entries of other types.
        if(!getMsg().isCorrectionsApplied() || getEntryType() == Entry.Type.UPDATE) {
            baseflags |= 0x10000;
        }
        return new ReferenceSet_(journalInfo, this, mainJRequest, baseflags);
    }

    /**
     * Items are numbered by their position in itemsForSdkEntry, with null slots counted, so the
     * numbers match the record's item positions. Each label id is kept only on its first
     * appearance across items, together with the item and status where it first appeared. The
     * LinkedHashSet keeps encounter order.
     */
    private final ImmutableList<LabelInstance> loadAllLabels() {
        ImmutableList.Builder<LabelInstance> instances = ImmutableList.builder();
        Set<Long> ids = new LinkedHashSet<>();
        int nextItemNumber = 0;
        for(item dbItem : getMsg().itemsForSdkEntry()) {
            int useItemNumber = nextItemNumber++;
            try {
                if(dbItem != null && dbItem.hasLabels()) {
                    AbstractItem<item> sdkItem = AbstractItem.createContentItem(entryItemData, dbItem, useItemNumber);
                    // Statuses are consumed in step with the label ids, so the two lists must have
                    // the same length and order.
                    Iterator<Label.Status> statuses = sdkItem.getLabelInstanceStatuses().iterator();
                    for(Long catId : sdkItem.getLabelInstanceNameIds()) {
                        Label.Status status = statuses.next();
                        if(ids.add(catId)) {
                            instances.add(new SimpleLabelInstance(sdkItem, atoms().getLabelName(catId.longValue()), status));
                        }
                    }
                }
            }
            catch(Exception e) {
                Debug.logWarning(Debug.sdk, e, "Failed to load labels for " + this + " item #" + useItemNumber);
            }
        }
        return instances.build();
    }

    private final ReferenceIterator getIncomingCommentReferences()
    {
        return getCommentReferencesImpl(Reference.DIRECTION_INCOMING);
    }

    private final boolean needsSpecialCommentReferenceHandling(int mask)
    {
        if((mask & 0x20) != 0 ||
                (mask & 1) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Only the first outgoing comment reference is used. If its target's original is this entry's
     * own original, a self-comment is logged and treated as not a comment.
     */
    private final boolean fillInCommentTarget()
    {
        ReferenceIterator ri = getOutgoingCommentReferences();
        if(!ri.hasNext()) {
            commentTargetItem = null;
            return false;
        }

        TractionId commentId = ri.next().getTractionId().getOriginal();
        if(commentId.isSameEntry(originalId)) {
            Debug.logWarning("The entry " + tractionId + " is a comment on itself (target = " + commentId + ").");
            commentTargetItem = null;
            return false;
        }

        try {
            // Loads the target entry under the main request, preferring the item named by
            // commentId and otherwise using the target's title item.
            Entry e = getJournal().getEntry(commentId, mainJRequest);
            commentTargetItem = e.getItem(commentId);
            if(commentTargetItem == null) {
                commentTargetItem = e.getTitleItem();
            }
            return true;
        }
        catch(AuthenticationException | DraftNotVisibleException exc) {
            Debug.logWarning(Debug.sdk, exc, "Unable to load comment target ID entry " + commentId +
                    " even though the reference was visible.");
            commentTargetItem = null;
            return false;
        }
        catch(JournalException exc) {
            throw new TractionRuntimeException(exc);
        }
    }

    /**
     * Returns the first icon found among the entry's tokens in order, or null when none has one.
     */
    private final Icon loadFirstEmbeddedImageImpl()
    {
        return images().findFirst().orElse(null);
    }

    private final Stream<Icon> images()
    {
        // Every token is asked for its icon against this entry, and tokens without one are
        // dropped. The stream is lazy, so findFirst stops at the first hit.
        return tsiDbEntryInfo().allTokens().map(token -> token.getIcon(this)).filter(Objects::nonNull);
    }

    /**
     * Called only from createInstance and the two reload methods. The two fields of this class are
     * set after the base constructor has stored everything else.
     */
    private Entry_(
            TsiDbJournalInfo journalInfo,
            TsiDbTractionId tractionId,
            TsiDbTractionId originalId,
            TsiDbEntryInfo entryInfo,
            TsiDbEntryInfo originalEntryInfo,
            JournalRequest_ jreq,
            LabelsQueryImpl<TsiDbLabelName> labelRequest,
            ReferenceType commentReferenceType,
            Map<String,String> dbQueryResult,
            SearchResult<?> searchResult,
            Reference sourceReference,
            TsiDbLabelsChangedRequest addRem,
            boolean canSeeUpdates)
    {
        super(journalInfo, tractionId, originalId, entryInfo, originalEntryInfo, jreq, labelRequest,
                commentReferenceType, dbQueryResult, searchResult, sourceReference);
        this.addRem = addRem;
        this.canSeeUpdates = canSeeUpdates;
    }

    /**
     * The label-change request from forLabelsChanged; it is null otherwise, which makes
     * getLabelStatuses return null.
     */
    private final TsiDbLabelsChangedRequest addRem;
    /**
     * Fixed by createInstance and copied unchanged by both reload methods.
     */
    private final boolean canSeeUpdates;

    /**
     * Lazy caches: null, or -1 for the count, means not loaded yet. Only building a new instance
     * resets them.
     */
    private ReferenceSet_ references;
    private ItemReferences itemReferences;
    private Item commentTargetItem;

    private int allItemsCommentCount = -1;
    private ImmutableList<LabelInstance> allLabels = null;
    private Map<Integer, List<Reference>> itemId2CommentReferences = null;
    private RecatSummary recatSummary;

    // Exposes this entry's database items to the SDK item layer.
    //
    private final EntryItemData<item> entryItemData = new EntryItemData<item>()
    {
        @Override
        public final Entry_ getEntry()
        {
            return Entry_.this;
        }

        @Override
        public final int getItemCount()
        {
            return msg().getNumItems();
        }

        @Override
        public final Iterator<item> getDbItemsAll()
        {
            return msg().itemIteratorForSdkEntry();
        }

        @Override
        public final int getItemId(item dbItem)
        {
            return dbItem.itemId;
        }

        // When the entry reports matching item ids, snippets are computed only over those items; a
        // null set means no restriction, so all items are used.
        @Override
        public final Iterator<item> getDbItemsForSnippetComputation()
        {
            Set<Integer> matchingItemIds = Entry_.this.getMatchingItemIds();
            if(matchingItemIds == null) {
                return getDbItemsAll();
            }
            return msg().itemIteratorForSdkEntryByIds(matchingItemIds, true);
        }

        // Looks an item up by its position, while getDbItemById looks it up by its stored item id.
        @Override
        public final item getDbItemByNumber(int number)
        {
            return msg().getItemAt(number);
        }

        @Override
        public final item getDbItemById(int id)
        {
            return msg().getItemId(id);
        }

        @Override
        public final String getText(item dbItem)
        {
            return dbItem.getText(msg());
        }

        @Override
        public final boolean isEmpty(item dbItem, JournalRequest_ itemJreq)
        {
            return dbItem.isEmpty(Entry_.this, itemJreq);
        }

        @Override
        public final item createPlaceholderTitleDbItem()
        {
            // The title placeholder is a plain item with id 0, the same id under which comments
            // without an item are filed.
            item titleDbItem = new item();
            titleDbItem.itemId = 0;
            return titleDbItem;
        }

        @Override
        public final item createPlaceholderLeadDbItem()
        {
            // The lead placeholder is an empty synthetic item with id 1.
            item leadDbItem = new syntheticitem("");
            leadDbItem.itemId = 1;
            return leadDbItem;
        }

        @Override
        public final item createSyntheticDbItem(String text)
        {
            return new syntheticitem(text);
        }

        @Override
        public final item createFeedSummaryDbItem()
        {
            // Builds a synthetic item carrying a single configured "feedsummary" token.
            syntheticitem dbItem = new syntheticitem();
            dbItem.tokens.add(new tokenConfigured("feedsummary",
                    "feedsummary", null));
            return dbItem;
        }

        @Override
        public final boolean displayAsUpdate()
        {
            // True only for a corrected view of an update entry.
            if(msg().isCorrectionsApplied() && getEntry().getEntryType() == Entry.Type.UPDATE) {
                return true;
            }
            return false;
        }

        @Override
        public final ItemReferenceSet getItemReferences(int id)
        {
            return Entry_.this.getItemReferences(id);
        }

        @Override
        public final List<Reference> getCommentReferences(int id)
        {
            return Entry_.this.comments_from_map(id);
        }

        @Override
        public final int getItemCommentCount(int id)
        {
            return Entry_.this.getItemCommentCount(id);
        }

        @Override
        public final Iterable<Entry_> getCommentResults(
                CJournalRequest jrequest,
                List<? extends Reference> references)
        {
            // One provider is created per call. The returned Iterable maps references lazily, so
            // target entries are resolved again on each iteration.
            CommentReferenceTargetEntryProvider provider =
                CommentReferenceTargetEntryProvider.createInstance(Entry_.this.journalInfo, jrequest);
            return () -> references.stream().map(provider).iterator();
        }

        @Override
        public final LabelData createLabelData(AbstractItem<item> sdkItem, item dbItem)
        {
            // Item label ids are widened from int to long so they can be paired with statuses and
            // label names.
            List<Long> ids = dbItem.getLabelIds().stream().mapToLong(Integer::longValue).boxed().collect(Collectors.toList());
            return new LabelData(sdkItem, ids, Entry_.this.getLabelStatuses(sdkItem, ids));
        }

        @Override
        public boolean includeInEditRendering(item dbItem)
        {
            // Items without an inflator are always included.
            if(!hasInflator(dbItem)) {
                return true;
            }
            // Items with an inflator are only shown for editing when they also have content
            if(dbItem.hasContentTokens()) {
                return true;
            }
            return false;
        }

        @Override
        public final PseudoToken createPseudoToken(JournalRequest_ itemJreq)
        {
            return Entry_.this.createPseudoToken(itemJreq);
        }

        @Override
        public final Heading createHeading(item dbItem, int minimumLevel, int maximumLevel)
        {
            return dbItem.getHeading(Entry_.this, minimumLevel, maximumLevel);
        }

        @Override
        public final boolean canSeeUpdates()
        {
            return Entry_.this.canSeeUpdates;
        }

        @Override
        public final long getApproximateRenderingByteSize(item dbItem)
        {
            return dbItem.getApproximateRenderingByteSize();
        }

        @Override
        public final boolean skipItem(AbstractItem<item> sdkItem, item dbItem, JournalRequest_ itemJreq)
        {
            // Non-empty items are never skipped; only empty ones are checked against the two rules
            // below.
            if(dbItem.isEmpty(Entry_.this, itemJreq)) {
                String inflator = dbItem.inflator;
                // Empty items without inflator and labels are skipped
                if(inflator == null && sdkItem.getLabels().isEmpty()) {
                    return true;
                }
                else if(Inflator.getEncodingType(inflator) == Inflator.Type.ATTACHMENT) {
                    // Empty attachment items are always skipped
                    return true;
                }
            }
            return false;
        }

        // Every record read in this object goes through getMsg, so it always sees the record of
        // the entry info the outer instance holds.
        private final entry msg()
        {
            return getMsg();
        }

        private final boolean hasInflator(item dbItem)
        {
            if(dbItem.inflator == null) {
                return false;
            }
            return true;
        }
    };

}
