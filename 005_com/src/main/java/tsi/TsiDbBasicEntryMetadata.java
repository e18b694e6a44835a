/*
 * Wraps one journal_entry and answers metadata questions about it (type, root type, author,
 * publish, hidden and lock state, references, history), either for that exact entry or, when
 * correctionsApplied is set, as seen through its correction-or-update target. The static factories
 * load instances through tsiDb.Meta and turn EntryOutOfRangeException into
 * TractionRuntimeException. The target entry, the entry type and the root type are computed on
 * first use and cached in fields, so later calls reuse them. getStatusFlags combines the lock,
 * hidden, draft, current and erased checks into one bitmask, and getGrammars is the shared path
 * for the reclassification, reference and moderation lookups.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.journal.TsiDbEntryInfo;
import tsi.journal.TsiDbMeta;
import tsi.sdk.ReferenceType_;
import tsi.sdk.TsiDbReclassificationInfo;
import tsi.sdk.TsiDbReferenceInfo;

public final class TsiDbBasicEntryMetadata implements BasicEntryMetadata {
	public static final TsiDbBasicEntryMetadata createInstance(long fqid, boolean warpedToLatest, RequestModerationParameters moderationParams) {
		try {
			return tsiDb.Meta.getBasicEntryMetadata(fqid, warpedToLatest, moderationParams);
		} catch (EntryOutOfRangeException e) {
			throw new TractionRuntimeException(e);
		}
	}
	/**
	 * Passes fqid through tsiDb.Meta.findOriginal before loading, so the instance describes the
	 * entry that lookup returns rather than the fqid given.
	 */
	public static final TsiDbBasicEntryMetadata createInstanceForOriginal(long fqid, boolean warpedToLatest, RequestModerationParameters moderationParams) {
		try {
			return tsiDb.Meta.getBasicEntryMetadata(tsiDb.Meta.findOriginal(fqid), warpedToLatest, moderationParams);
		} catch (EntryOutOfRangeException e) {
			throw new TractionRuntimeException(e);
		}
	}
	/**
	 * Reads the journal info current at call time on each use; only getHistory relies on it.
	 */
	private final static TsiDbMeta meta() {
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().meta();
	}

	private final journal_entry je;
	private final boolean correctionsApplied;
	/**
	 * Not final because getOriginalJe fills it on first use.
	 */
	private journal_entry originalJe;
	private final boolean supportsDraftPublishMode;
	private final boolean currentDraft;
	private final boolean currentPublished;
	private final RequestModerationParameters moderationParams;
	/**
	 * Integer.MIN_VALUE marks "not computed yet" for both eType and rootEtype; getType and
	 * getRootType replace it on their first call.
	 */
	private int eType = Integer.MIN_VALUE;
	private int rootEtype = Integer.MIN_VALUE;
	
	public TsiDbBasicEntryMetadata(journal_entry je, boolean correctionsApplied, boolean supportsDraftPublishMode, boolean currentDraft, boolean currentPublished, RequestModerationParameters moderationParams) {
		this.je = je;
		this.correctionsApplied = correctionsApplied;
		this.supportsDraftPublishMode = supportsDraftPublishMode;
		this.currentDraft = currentDraft;
		this.currentPublished = currentPublished;
		this.moderationParams = moderationParams;
	}
	@Override
	public final String toString() {
		// Warped views print the target entry followed by " (latest)", exact views print this
		// entry followed by "(exact)" with no space.
		if (correctionsApplied) {
			return getOriginalJe().toString() + " (latest)";
		} else {
			return je.toString() + "(exact)";
		}
	}
	/**
	 * @return TsiDbJournalInfo. Care should be taken with this object. It may not share the exact lifespan of this metadata instance.
	 */
	@Override
	public final TsiDbJournalInfo getJournalInfo() {
		// Fetched fresh on every call instead of being stored, so two calls can return different
		// objects.
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
	}
	/**
	 * @return the original journal_entry for the journal_entry instance managed herein, if any.
	 */
	private final journal_entry getOriginalJe() {
		// Cached after the first lookup; if the target is null, the lookup runs again on the next
		// call.
		if (originalJe == null) {
			originalJe = je.getCorrectionOrUpdateTarget();
		}
		return originalJe;
	}
	@Override
	public final boolean isWarpedToLatest() {
		return correctionsApplied;
	}
	@Override
	public final boolean isErased() {
		return je.isExcised();
	}
	@Override
	public final int getType() {
		// With corrections applied, the type comes from the target's fqid, otherwise from this
		// entry's own fqid; the value is then cached.
		if (eType == Integer.MIN_VALUE) {
			if (correctionsApplied) {
				eType = entry.getEntryType(je.getCorrectionOrUpdateTargetFqid());
			} else {
				eType = entry.getEntryType(je.fqid);
			}
		}
		return eType;
	}
	@Override
	public final int getRootType() {
		if (rootEtype == Integer.MIN_VALUE) {
			rootEtype = getRootTypeImpl();
		}
		return rootEtype;
	}
	// Maps the journal request code to the root entry type code
	private final int getRootTypeImpl() {
		// Request 3 defers to its target entry: a target with request 10 gives 4 (as case 10), an
		// exact view gives 1, and a warped view maps target request 26 to 17 (as case 26) or else
		// falls back to -3 or 0. For example, request 3 over a target with request 26 and
		// correctionsApplied true returns 17, so isTemplate is true.
		switch (je.request) {
		case 3:
			journal_entry origJe = getOriginalJe();
			int origRequest = origJe.request;
			if (origRequest == 10) {
				return 4;
			} else if (!correctionsApplied) {
				return 1;
			} else if (origRequest == 26) {
				return 17;
			} else if(origJe.hasOpaqueTypeString()) {
				return -3;
			} else {
				return 0;
			}
		case 8:		return 2;
		case 9:		return 3;
		case 10:		return 4;
		case 13:		return 5;
		case 17:		return 8;
		case 18:		return 9;
		case 19:		return 10;
		case 20:		return 11;
		case 21:		return 12;
		case 22:		return 13;
		case 23:		return 14;
		case 24:		return 15;
		case 25:		return 16;
		case 26:		return 17;
		// Unmapped requests give -3 if the entry has an opaque type string and 0 otherwise.
		default:
			if(je.hasOpaqueTypeString()) {
				return -3;
			} else {
				return 0;
			}
		}
	}
	@Override
	public final int getAuthorId() {
		// Request 3 entries report their target's userId rather than their own.
		if (je.request == 3) {
			return getOriginalJe().userId;
		} else {
			return je.userId;
		}
	}
	@Override
	public final boolean isPublished() {
		// Without draft/publish mode every entry counts as published, so isDraft is then always
		// false.
		if (supportsDraftPublishMode) {
			return je.isPublished();
		} else {
			return true;
		}
	}
	@Override
	public final boolean isDraft() {
		return !isPublished() && !isHidden();
	}
	@Override
	public final boolean isHidden() {
		return je.isHidden();
	}
	@Override
	public final boolean isVisible() {
		return !je.isHidden();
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
		// Only when neither the current-published flag nor this entry shows publication does it
		// ask entry.hasPublishedVersion.
		if (!currentPublished && !je.isPublished()) {
			return entry.hasPublishedVersion(je.fqid);
		}
		return true;
	}
	@Override
	public final boolean isLocked() {
		// Lock state always comes from the correction-or-update target, not from je, for exact
		// views too.
		return getOriginalJe().isLocked();
	}
	@Override
	public final boolean isTemplate() {
		// Root type 17 comes from request 26, or from request 3 over a request-26 target in a
		// warped view.
		return getRootType() == 17;
	}
	@Override
	public final boolean isProxy() {
		return getRootType() == 16;
	}
	@Override
	public final int getStatusFlags() {
		// Exactly one of LOCKED/UNLOCKED, one of HIDDEN/VISIBLE and one of CURRENT/HISTORIC is
		// set; DRAFT or PUBLISHED only for visible entries; ERASED is added when excised. For
		// example, an unlocked, visible, published, historic entry gets
		// UNLOCKED|VISIBLE|PUBLISHED|HISTORIC.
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
		return entry.projid(je.fqid);
	}
	@Override
	public final long getFqid() {
		return je.fqid;
	}
	@Override
	public final long getDateRaw() {
		return je.msgDateRaw;
	}
	@Override
	public final Date getDate() {
		// A new Date on each call, built from the raw millisecond value.
		return new Date(je.msgDateRaw);
	}
	@Override
	public final Set<Long> getCurrentLabelNameIds() {
		try {
			// Loads the entry with read flags 7 and this instance's moderation parameters only to
			// read its current label name ids.
			entry msg = entry.getEntry(je.fqid, 7, moderationParams);
			TsiDbEntryInfo entryInfo = new TsiDbEntryInfo(msg);
			return entryInfo.getCurrentLabelNameIds();
		} catch (EntryOutOfRangeException e) {
			throw new TractionRuntimeException(e);
		}
	}
	@Override
	public final List<? extends ReclassificationInfo> getReclassificationInfo() {
		// The LinkedHashSet drops items equal to an earlier one while keeping the order
		// getReclassifications returned.
		Set<TsiDbReclassificationInfo> ret = new LinkedHashSet<>();
		getReclassifications(2).stream().map(TsiDbReclassificationInfo::new).forEach(ret::add);
		return new ArrayList<>(ret);
	}
	@Override
	public final List<TsiDbReferenceInfo> getAllReferences(int direction) {
		return getGrammars(524287, direction)
			.stream()
			.map(TsiDbReferenceInfo::new)
			.collect(Collectors.toList());
	}
	public final List<AbstractGrammar<?>> getReclassifications(int direction) {
		return getGrammars(18, direction);
	}
	public final List<AbstractGrammar<?>> getGrammars(int mask, int direction) {
		ArrayList<AbstractGrammar<?>> ret = new ArrayList<>();
		// The caller's direction bits are kept, and 0x10000 is OR-ed in for exact views and for
		// type 1 entries; for example, direction 2 on an exact view becomes 0x10002.
		int flags = direction;
		if (!correctionsApplied || getType() == 1) {
			flags |= 0x10000;
		}
		try {
			// getReferencesEntry appends into ret; IO or range failures become a
			// TractionRuntimeException naming this fqid.
			tsiDb.Meta.getReferencesEntry(getFqid(), mask, flags, ret, moderationParams);
		} catch (IOException | EntryOutOfRangeException e) {
			throw new TractionRuntimeException("Unable to retrieve references for " + je.fqid, e);
		}
		return ret;
	}
	@Override
	public final BasicEntryMetadata getEntryUpdated(RequestModerationParameters moderationParams) {
		// Null when there is no target entry; otherwise a warped view of the target, using the
		// given moderation parameters or this instance's own when they are null.
		final journal_entry original = getOriginalJe();
		if (original == null)
			return null;
		return createInstance(original.fqid, true, ObjectUtils.defaultIfNull(moderationParams, this.moderationParams));
	}
	@Override
	public final BasicEntryMetadata getSingleModerated(RequestModerationParameters moderationParams, int referenceTypeCode) {
		// Converts the reference type code to a mask, searches in direction 2 and uses only the
		// first match's target fqid.
		List<AbstractGrammar<?>> targets = getGrammars(ReferenceType_.convertTypeMask(referenceTypeCode), 2);
		if (targets.isEmpty()) {
			return null;
		} else {
			return createInstance(targets.get(0).getDOFqid(), true, ObjectUtils.defaultIfNull(moderationParams, this.moderationParams));
		}
	}
	@Override
	public List<TsiDbBasicEntryMetadata> getHistory() {
		List<TsiDbBasicEntryMetadata> ret = new ArrayList<>();
		try {
			// History ids are keyed by this entry's project and the record id of the target's
			// fqid, and each is loaded as an exact view; a range failure is logged and ends the
			// loop, returning what was loaded so far.
			for (long fqid : meta().getHistoryIds(getProjectId(), entry.recid(getOriginalJe().fqid))) {
				ret.add(tsiDb.Meta.getBasicEntryMetadata(fqid, false, moderationParams));
			}
		} catch (EntryOutOfRangeException e) {
			Debug.logWarning(Debug.entry, e, "Failed to load history for " + this);
		}
		return ret;
	}
	@Override
	public final TsiDbEntryInfo getEntryInfo() {
		try {
			return new TsiDbEntryInfo(entry.getEntry(je.fqid, getReadFlags(), moderationParams));
		} catch (EntryOutOfRangeException e) {
			throw new TractionRuntimeException(e);
		}
	}
	private final int getReadFlags() {
		if (correctionsApplied) {
			return 71;
		} else {
			return 70;
		}
	}
}
