/*
 * Wraps one journal_entry and answers metadata questions about it: type, root type, author,
 * publish/draft/hidden state, status flags, labels, references and history. Instances come from
 * the static factories, which delegate to tsiDb.Meta. The creator fixes the flags at construction.
 * correctionsApplied (reported as isWarpedToLatest) decides whether the type comes from the
 * correction-or-update target, which read flags are used and whether references are queried with
 * 0x10000 added. The original target, the type and the root type are computed on first use and
 * then reused.
 */
package tsi;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.BasicEntryMetadata;
import core.traction.journal.ReclassificationInfo;
import core.traction.journal.RequestModerationParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.apache.commons.lang3.ObjectUtils;

import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.journal.TsiDbEntryInfo;
import tsi.journal.TsiDbMeta;
import tsi.sdk.ReferenceType_;
import tsi.sdk.TsiDbReclassificationInfo;
import tsi.sdk.TsiDbReferenceInfo;

/**
 * Implementation of {@link BasicEntryMetadata}.
 */
public final class TsiDbBasicEntryMetadata implements BasicEntryMetadata {

    /**
     * Delegates to tsiDb.Meta.getBasicEntryMetadata and rethrows the checked
     * EntryOutOfRangeException as TractionRuntimeException, so callers need no throws clause.
     */
    public static final TsiDbBasicEntryMetadata createInstance(long fqid, boolean warpedToLatest, RequestModerationParameters moderationParams) {
        try {
            return tsiDb.Meta.getBasicEntryMetadata(fqid, warpedToLatest, moderationParams);
        } catch (EntryOutOfRangeException e) {
            throw new TractionRuntimeException(e);
        }
    }

    /**
     * Same as createInstance, except the fqid is first resolved through tsiDb.Meta.findOriginal,
     * so the instance describes the original entry rather than the given one.
     */
    public static final TsiDbBasicEntryMetadata createInstanceForOriginal(long fqid, boolean warpedToLatest, RequestModerationParameters moderationParams) {
        try {
            return tsiDb.Meta.getBasicEntryMetadata(tsiDb.Meta.findOriginal(fqid), warpedToLatest, moderationParams);
        } catch (EntryOutOfRangeException e) {
            throw new TractionRuntimeException(e);
        }
    }

    /**
     * Looks up the current journal info on every call instead of caching it; only historyFqids
     * uses it.
     */
    private static final TsiDbMeta meta() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().meta();
    }

    /**
     * Every getter reads either this entry or its correction-or-update target obtained through
     * getOriginalJe.
     */
    private final journal_entry journalEntry;

    /**
     * Besides being returned by isWarpedToLatest, this flag selects the target fqid in getType,
     * the "(latest)" form of toString, read flags 71 instead of 70, and whether getGrammars skips
     * adding 0x10000 (unless the type is 1).
     */
    private final boolean correctionsApplied;

    /**
     * Stays null until getOriginalJe fills it; not final because it is filled lazily.
     */
    private journal_entry originalJe;

    /**
     * When false, isPublished reports true for every entry, so isDraft is then always false.
     */
    private final boolean supportsDraftPublishMode;
    /**
     * currentDraft and currentPublished are only stored; together they choose CURRENT or HISTORIC
     * in getStatusFlags, and currentPublished also short-circuits hasPublishedVersion.
     */
    private final boolean currentDraft;
    private final boolean currentPublished;

    /**
     * Passed to every entry read and reference lookup, and used as the fallback when
     * getEntryUpdated or getSingleModerated receive null.
     */
    private final RequestModerationParameters moderationParams;

    /**
     * DO NOT CALL THIS DIRECTLY.<br/>
     * call {@link #createInstance(long, boolean, RequestModerationParameters)} or {@link #createInstanceForOriginal(long, boolean, RequestModerationParameters)} to get an instance.
     */
    TsiDbBasicEntryMetadata(journal_entry journalEntry, boolean correctionsApplied, boolean supportsDraftPublishMode, boolean currentDraft, boolean currentPublished, RequestModerationParameters moderationParams) {
        // Only stores the arguments; no journal lookups happen until a getter needs them.
        this.journalEntry = journalEntry;
        this.correctionsApplied = correctionsApplied;
        this.supportsDraftPublishMode = supportsDraftPublishMode;
        this.currentDraft = currentDraft;
        this.currentPublished = currentPublished;
        this.moderationParams = moderationParams;
    }

    @Override
    public final String toString() {
        // A warped instance prints its original target with " (latest)". Otherwise it prints the
        // exact entry followed by "(exact)" with no space.
        if (correctionsApplied) {
            return getOriginalJe().toString() + " (latest)";
        }
        return journalEntry.toString() + "(exact)";
    }

    @Override
    public final TsiDbJournalInfo getJournalInfo() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
    }

    /**
     * Null also means "not loaded", so an entry without a target asks journalEntry again on every
     * call; getEntryUpdated treats that null as "no target".
     */
    private final journal_entry getOriginalJe() {
        if (originalJe == null) {
            originalJe = journalEntry.getCorrectionOrUpdateTarget();
        }
        return originalJe;
    }

    @Override
    public final boolean isWarpedToLatest() {
        return correctionsApplied;
    }

    @Override
    public final boolean isErased() {
        return journalEntry.isExcised();
    }

    /**
     * Integer.MIN_VALUE marks "not yet computed"; a real type equal to that value would be looked
     * up again on every call.
     */
    private int entryType = Integer.MIN_VALUE;

    @Override
    public final int getType() {
        if (entryType == Integer.MIN_VALUE) {
            // A warped instance reports the type stored for the target's fqid; otherwise the type
            // for its own fqid is used.
            if (correctionsApplied) {
                entryType = entry.getEntryType(journalEntry.getCorrectionOrUpdateTargetFqid());
            } else {
                entryType = entry.getEntryType(journalEntry.fqid);
            }
        }
        return entryType;
    }

    /**
     * Uses the same MIN_VALUE sentinel as entryType, filled by getRootTypeImpl.
     */
    private int rootEntryType = Integer.MIN_VALUE;

    @Override
    public final int getRootType() {
        if (rootEntryType == Integer.MIN_VALUE) {
            rootEntryType = getRootTypeImpl();
        }
        return rootEntryType;
    }

    /** Maps the journal request code of the entry to its root entry type. */
    private final int getRootTypeImpl() {
        switch (journalEntry.request) {
        // Request 3 depends on the original entry. If the original's request is 10, the result is
        // 4 whether or not warped, as for a direct request 10. Otherwise an unwarped entry gives
        // 1. A warped one gives 17 when the original's request is 26, else -3 if the original has
        // an opaque type string, else 0.
        case 3:
            journal_entry origJe = getOriginalJe();
            int origRequest = origJe.request;
            if (origRequest == 10) {
                return 4;
            }
            if (!correctionsApplied) {
                return 1;
            }
            if (origRequest == 26) {
                return 17;
            }
            if (origJe.hasOpaqueTypeString()) {
                return -3;
            }
            return 0;
        case 8:
            return 2;
        case 9:
            return 3;
        case 10:
            return 4;
        case 13:
            return 5;
        case 17:
            return 8;
        case 18:
            return 9;
        case 19:
            return 10;
        case 20:
            return 11;
        case 21:
            return 12;
        case 22:
            return 13;
        case 23:
            return 14;
        case 24:
            return 15;
        case 25:
            return 16;
        case 26:
            return 17;
        // Request codes not listed above give -3 when the entry itself has an opaque type string,
        // else 0.
        default:
            if (journalEntry.hasOpaqueTypeString()) {
                return -3;
            }
            return 0;
        }
    }

    @Override
    public final int getAuthorId() {
        // For request 3 the author is the user of the original target, not of this entry.
        if (journalEntry.request == 3) {
            return getOriginalJe().userId;
        }
        return journalEntry.userId;
    }

    @Override
    public final boolean isPublished() {
        // Without draft/publish mode, every entry counts as published.
        if (supportsDraftPublishMode) {
            return journalEntry.isPublished();
        }
        return true;
    }

    @Override
    public final boolean isDraft() {
        // A hidden entry is never a draft, even if it is unpublished.
        return !isPublished() && !isHidden();
    }

    @Override
    public final boolean isHidden() {
        return journalEntry.isHidden();
    }

    @Override
    public final boolean isVisible() {
        return !journalEntry.isHidden();
    }

    @Override
    public final boolean isCurrentDraft() {
        return currentDraft;
    }

    @Override
    public final boolean isCurrentPublished() {
        return currentPublished;
    }

    @Override
    public final boolean hasPublishedVersion() {
        // check it the easy way first:
        if (currentPublished || journalEntry.isPublished()) {
            return true;
        }
        // Only when neither flag shows publication does this fall back to a lookup by this entry's
        // fqid.
        return entry.hasPublishedVersion(journalEntry.fqid);
    }

    @Override
    public final boolean isLocked() {
        // The lock state is read from the original target, not from this entry.
        return getOriginalJe().isLocked();
    }

    @Override
    public final boolean isTemplate() {
        // True exactly when the root type is 17, such as a warped request-3 entry whose original
        // has request 26.
        if (getRootType() == 17) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isProxy() {
        // True exactly when the root type is 16, which getRootTypeImpl returns for request 25.
        if (getRootType() == 16) {
            return true;
        }
        return false;
    }

    @Override
    public final int getStatusFlags() {
        // Each pair is exclusive: LOCKED or UNLOCKED, HIDDEN or VISIBLE, CURRENT or HISTORIC.
        // DRAFT or PUBLISHED is added only when visible, and ERASED is extra. Example: locked,
        // hidden, not current, not erased gives LOCKED|HIDDEN|HISTORIC.
        int ret = 0;
        if (isLocked()) {
            ret |= Status.LOCKED.getBitmask();
        } else {
            ret |= Status.UNLOCKED.getBitmask();
        }
        if (isHidden()) {
            ret |= Status.HIDDEN.getBitmask();
        } else {
            ret |= Status.VISIBLE.getBitmask();
            if (isDraft()) {
                ret |= Status.DRAFT.getBitmask();
            } else {
                ret |= Status.PUBLISHED.getBitmask();
            }
        }
        if (isCurrentDraft() || isCurrentPublished()) {
            ret |= Status.CURRENT.getBitmask();
        } else {
            ret |= Status.HISTORIC.getBitmask();
        }
        if (isErased()) {
            ret |= Status.ERASED.getBitmask();
        }
        return ret;
    }

    @Override
    public final int getProjectId() {
        return entry.projid(journalEntry.fqid);
    }

    @Override
    public final long getFqid() {
        return journalEntry.fqid;
    }

    @Override
    public final long getDateRaw() {
        return journalEntry.msgDateRaw;
    }

    @Override
    public final Date getDate() {
        // msgDateRaw is passed to Date as epoch milliseconds, and a new Date is built on each
        // call.
        return new Date(journalEntry.msgDateRaw);
    }

    @Override
    public final Set<Long> getCurrentLabelNameIds() {
        try {
            // Loads the entry with read flags 7 on every call and takes the labels from the
            // wrapping TsiDbEntryInfo.
            entry msg = entry.getEntry(journalEntry.fqid, 7, moderationParams);
            final TsiDbEntryInfo entryInfo = new TsiDbEntryInfo(msg);
            return entryInfo.getCurrentLabelNameIds();
        } catch (EntryOutOfRangeException e) {
            throw new TractionRuntimeException(e);
        }
    }

    @Override
    public final List<? extends ReclassificationInfo> getReclassificationInfo() {
        // Reclassifications are queried in direction 2. distinct() drops results whose
        // TsiDbReclassificationInfo wrappers are equal.
        return getReclassifications(2).stream().map(TsiDbReclassificationInfo::new).distinct().collect(Collectors.toList());
    }

    @Override
    public final List<TsiDbReferenceInfo> getAllReferences(int direction) {
        // Mask 524287 goes through getGrammars unchanged, and each result is wrapped in
        // TsiDbReferenceInfo.
        return getGrammars(524287, direction).stream().map(TsiDbReferenceInfo::new).collect(Collectors.toList());
    }

    public final List<AbstractGrammar<?>> getReclassifications(int direction) {
        return getGrammars(18, direction);
    }

    public final List<AbstractGrammar<?>> getGrammars(int mask, int direction) {
        ArrayList<AbstractGrammar<?>> grammars = new ArrayList<>();
        // direction is the base of the flags. 0x10000 is added for unwarped instances and for
        // warped ones whose type is 1. The query always uses this entry's own fqid.
        int flags = direction;
        if (!correctionsApplied || getType() == 1) {
            flags |= 0x10000;
        }
        try {
            tsiDb.Meta.getReferencesEntry(getFqid(), mask, flags, grammars, moderationParams);
            return grammars;
        } catch (IOException | EntryOutOfRangeException e) {
            // IOException and EntryOutOfRangeException are both rethrown unchecked, with the fqid
            // in the message.
            throw new TractionRuntimeException("Unable to retrieve references for " + journalEntry.fqid, e);
        }
    }

    @Override
    public final BasicEntryMetadata getEntryUpdated(RequestModerationParameters moderationParams) {
        journal_entry original = getOriginalJe();
        // An entry without a correction-or-update target has no updated form, so the result is
        // null.
        if (original == null) {
            return null;
        }
        // Reloads the target warped to latest, with the caller's moderation parameters or, when
        // those are null, this instance's.
        return TsiDbBasicEntryMetadata.createInstance(original.fqid, true, ObjectUtils.getIfNull(moderationParams, this.moderationParams));
    }

    @Override
    public final BasicEntryMetadata getSingleModerated(RequestModerationParameters moderationParams, int referenceTypeCode) {
        // Queries direction 2 with the mask from ReferenceType_.convertTypeMask. An empty result
        // gives null; otherwise only the first reference is used.
        List<AbstractGrammar<?>> targets = getGrammars(ReferenceType_.convertTypeMask(referenceTypeCode), 2);
        if (targets.isEmpty()) {
            return null;
        }
        return TsiDbBasicEntryMetadata.createInstance(targets.getFirst().getDOFqid(), true, ObjectUtils.getIfNull(moderationParams, this.moderationParams));
    }

    @Override
    public List<TsiDbBasicEntryMetadata> getHistory() {
        // Each history fqid is loaded unwarped. Entries that fail to load come back as null and
        // are dropped by the filter.
        return historyFqids().mapToObj(this::loadBasicEntryMetadataProvider).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public final TsiDbEntryInfo getEntryInfo() {
        try {
            return new TsiDbEntryInfo(entry.getEntry(journalEntry.fqid, getReadFlags(), moderationParams));
        } catch (EntryOutOfRangeException e) {
            throw new TractionRuntimeException(e);
        }
    }

    private final int getReadFlags() {
        // Warped instances read with 71, others with 70.
        if (correctionsApplied) {
            return 71;
        }
        return 70;
    }

    private final LongStream historyFqids() {
        // Uses this entry's project id and the recid of the original target's fqid, so every
        // version of the entry shares one history.
        return meta().getHistoryFqids(getProjectId(), entry.recid(getOriginalJe().fqid)).stream().mapToLong(Long::longValue);
    }

    private final TsiDbBasicEntryMetadata loadBasicEntryMetadataProvider(long fqid) {
        try {
            return tsiDb.Meta.getBasicEntryMetadata(fqid, false, moderationParams);
        } catch (EntryOutOfRangeException e) {
            // Logs and returns null instead of throwing, so one bad fqid does not abort
            // getHistory.
            Debug.logWarning(Debug.entry, e, "Failed to load history for " + this);
            return null;
        }
    }

}
