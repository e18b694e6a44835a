/*
 * Scans a journal's indexes downward from the end of the request's date range for records of one
 * entry type. It returns the entries those records reference once they pass the request's filters,
 * the visibility check and the status matcher. For the type tied to the published matcher, type 0
 * or 1 records (new or preedited) are returned too, when they are themselves the first published
 * version and no other entry's publish reference targets them. hasNext and nextEntry fetch one
 * batch at a time from findNext and drain it; seen_ stops an entry, by original id, from being
 * returned twice; reset restores the starting state.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.ReferenceInfo;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.util.AbstractEntryPredicate;
import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import tsi.admin.TsiDbJournalInfo;
import tsi.daterange;
import tsi.entry;
import tsi.journal.TsiDbEntryInfo;
import tsi.tsiDb;
import tsi.view.XRefSet;
import tsi.view.XRefVector;

public final class StatusChangedIterator_ extends AbstractTsiDbEntryIterator implements EntryIterator {

	/**
	 * Tests the referenced version's id against its history rather than a flag of the loaded
	 * entry, so a reference matches only if isFirstWithStatus accepts that exact version for the
	 * range.
	 */
	private static final StatusMatcher PUBLISHED_STATUS_MATCHER = new StatusMatcher() {

		@Override
		public final boolean matches(long fqid, entry msg, daterange range) {
			return isFirstWithStatus(fqid, Status.PUBLISHED, range);
		}

		@Override
		public final String toString() {
			return "Match published";
		}


	};

	/**
	 * This matcher and the following ones read a flag of the entry loaded for the original id, so
	 * which version the record referenced makes no difference.
	 */
	private static final StatusMatcher UNPUBLISHED_STATUS_MATCHER = new StatusMatcher() {

		@Override
		public final boolean matches(long fqid, entry msg, daterange range) {
			return msg.isDraft();
		}

		@Override
		public final String toString() {
			return "Match unpublished";
		}
	};

	private static final StatusMatcher REJECTED_STATUS_MATCHER = new StatusMatcher() {

		@Override
		public final boolean matches(long fqid, entry msg, daterange range) {
			return msg.isHidden();
		}

		@Override
		public final String toString() {
			return "Match hidden";
		}
	};

	private static final StatusMatcher UNREJECTED_STATUS_MATCHER = new StatusMatcher() {

		@Override
		public final boolean matches(long fqid, entry msg, daterange range) {
			return !msg.isHidden();
		}

		@Override
		public final String toString() {
			return "Match non-hidden";
		}
	};

	private static final StatusMatcher LOCKED_STATUS_MATCHER = new StatusMatcher() {

		@Override
		public final boolean matches(long fqid, entry msg, daterange range) {
			return msg.isLocked();
		}

		@Override
		public final String toString() {
			return "Match locked";
		}
	};

	private static final StatusMatcher UNLOCKED_STATUS_MATCHER = new StatusMatcher() {

		@Override
		public final boolean matches(long fqid, entry msg, daterange range) {
			return !msg.isLocked();
		}

		@Override
		public final String toString() {
			return "Match unlocked";
		}
	};


	/**
	 * Index bounds come from the date range after the mapping converted it. The scan begins at
	 * stopind_ - 1 and runs down to startind_. It continues below startind_ toward 0 only while
	 * fewer than minimum_ entries have been found.
	 */
	private final int stopind_;
	private final int startind_;
	private final int minimum_;

	private final EntryMapping mapping_;
	private final daterange range;

	/**
	 * Builds an iterator that uses the request's default mapping; an unsupported entry type fails
	 * with IllegalArgumentException before the mapping is created.
	 */
	public static final StatusChangedIterator_ createInstance(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, int entryType) {
		StatusMatcher statusMatcher = getStatusMatcherForModerationRecordTargetTest(entryType);
		EntryMapping mapping = EntryMapping.createDefaultInstance(jreq);
		return new StatusChangedIterator_(journalInfo, jreq, mapping, entryType, statusMatcher);
	}

	/**
	 * Types 8 to 13 each select one matcher; any other type throws, with a message that carries
	 * both the number and its type name.
	 */
	private static final StatusMatcher getStatusMatcherForModerationRecordTargetTest(int entryType) {
		StatusMatcher matcher;
		switch (entryType) {
		case 8 -> matcher = PUBLISHED_STATUS_MATCHER;
		case 9 -> matcher = UNPUBLISHED_STATUS_MATCHER;
		case 10 -> matcher = LOCKED_STATUS_MATCHER;
		case 11 -> matcher = UNLOCKED_STATUS_MATCHER;
		case 12 -> matcher = REJECTED_STATUS_MATCHER;
		case 13 -> matcher = UNREJECTED_STATUS_MATCHER;
		default -> throw new IllegalArgumentException(entryType + " (" + Entry.Type.toName(entryType) + ") is not supported");
		}
		return matcher;
	}

	/**
	 * Original ids already returned, shared by every batch, so an entry reached through several
	 * records or versions is returned once; only reset clears it.
	 */
	private final HashSet<Long> seen_ = new HashSet<>();
	private final int entryTypeForStatusChangeOperation;
	private final StatusMatcher statusMatcher;

	private final FqidPredicate basicFilter;
	private final AbstractEntryPredicate sdkFilter;

	/**
	 * Iterator over the current batch; null means findNext must run. Once the scan is exhausted it
	 * holds an empty iterator, so further hasNext calls return false without scanning again until
	 * reset.
	 */
	private Iterator<Entry_> next = null;
	private int curind_;			// the current index that we are examining
	private int foundCount = 0;		// number of records retrieved

	private StatusChangedIterator_(TsiDbJournalInfo journalInfo, JournalRequest_ jreq,
			EntryMapping mapping,
			int entryType,
			StatusMatcher matcher) {
		super(journalInfo, jreq);
		mapping_ = mapping;
		// The mapping rewrites the range in place, which must happen before its index bounds are
		// read below.
		this.range = daterange.createDefaultInstance(jreq);
		mapping.cvtDateRange(range);

		stopind_ = range.stopind;
		startind_ = range.startind;
		// Scanning starts one below stopind_, so stopind_ itself is never examined.
		curind_ = stopind_ - 1;
		minimum_ = jreq.getMinResults();
		entryTypeForStatusChangeOperation = entryType;
		statusMatcher = matcher;
		basicFilter = EntryFilters.getNormalTypeFilter(journalInfo, jreq);
		sdkFilter = EntryFilters.getDefaultSdkFilter(jreq);
		Debug.explain.println("Using ", this);
	}

	@Override
	public final String toString() {
		return "StatusChanged:{" + Entry.Type.toName(entryTypeForStatusChangeOperation) +
				"; " + getParamsString() + "; " + range.toSdkString() + "}";
	}

	/**
	 * Comma-separated ids of the request's projects, used only by toString.
	 */
	private final String getParamsString() {
		return StringUtil.join(jreq.getProjectsAsSet().stream().map(p -> p.getId()).iterator(), ',');
	}

	/**
	 * Throws NoSuchElementException once no batch remains. It clears next after handing out a
	 * batch's last entry, so the following call scans for a new batch.
	 */
	@Override
	public final Entry nextEntry() {
		ensureNext();
		if (next.hasNext()) {
			Entry ret = next.next();
			if (!next.hasNext()) {
				next = null;
			}
			return ret;
		}
		throw new NoSuchElementException();
	}

	private final void ensureNext() {
		if (next == null) {
			next = findNext().iterator();
		}
	}

	/**
	 * Also clears seen_, so after reset the same entries can be returned again.
	 */
	@Override
	public final void reset() {
		curind_ = stopind_ - 1;
		foundCount = 0;
		next = null;
		seen_.clear();
	}

	@Override
	public final int getSortOrder() {
		return 2;
	}

	/**
	 * The copy gets a freshly converted range, starts from the top of the scan and has an empty
	 * seen_, whatever this iterator's position.
	 */
	@Override
	public EntryIterator copy() {
		return new StatusChangedIterator_(journalInfo, jreq, mapping_, entryTypeForStatusChangeOperation, statusMatcher);
	}

	@Override
	public final boolean hasNext() {
		ensureNext();
		if (next.hasNext()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first non-empty batch found, or an empty list when the scan ends. Example: with
	 * startind_ 100, stopind_ 110 and minimum_ 5, indexes 109 down to 100 are read. If only 3
	 * entries were found by then, indexes 99, 98 and so on are read until 5 are counted or index 0
	 * is passed.
	 */
	private final List<Entry_> findNext() {
		List<Entry_> ret = null;
		while (ret == null &&
				(curind_ >= startind_ || (curind_ >= 0 && foundCount < minimum_))) {
			try {
				// Post-decrement: the current index is converted and curind_ already points at the
				// next one to read, which the continue below relies on.
				long fqid = mapping_.cvtIndex2Fqmessid(curind_--);
				while (!mapping_.includeFqmessid(fqid) && curind_ >= startind_) {
					fqid = mapping_.cvtIndex2Fqmessid(curind_--);
				}

				if (!mapping_.includeFqmessid(fqid)) {
					continue;	// can only happen if curind_<startind_
				}

				int thisEntryType = entry.getEntryType(fqid);
				// A record of the requested type yields the entries it references. foundCount
				// grows by the whole batch, so one record can push it past minimum_.
				if (thisEntryType == entryTypeForStatusChangeOperation) {
					// the current record type is the same as the moderation operation record requested
					entry msg = Entry_.getEntry(fqid, 71, jreq);
					if (!msg.isExcised() && jreq.ctx.checkEntryVisibleToUser(new TsiDbEntryInfo(msg), jreq, PermissionsTestModerationMode.REQUESTED_MODE).isAllowed()) {
						List<Entry_> retEntries = collectNewReferencedHeadEntries(msg);
						if (!retEntries.isEmpty()) {
							ret = retEntries;
							foundCount += retEntries.size();
						}
					}
				} else if (isSelfPublishCandidate(fqid, thisEntryType)) {
					// Self-published records are judged by their original id, so the filters,
					// visibility and seen_ all use it, while the sort date comes from the record
					// itself.
					long origFqid = meta().getOriginal(fqid);
					if (isStillSelfPublishCandidate(fqid, origFqid, thisEntryType)) {
						entry msg = Entry_.getEntry(origFqid, 71, jreq);
						if (visibleInMode(msg) && basicFilter.test(origFqid)) {
							msg = Entry_.getEntry(origFqid, 7, jreq);
							Entry_ target = Entry_.forNormal(journalInfo, origFqid, msg, jreq);
							if (matchesSdkFilter(target)) {
								target.setSortDate(tsiDb.Meta.getEntryDate(fqid));
								foundCount++;
								ret = ImmutableList.of(target);
								seen_.add(origFqid);
							}
						}
					}
				}

			} catch (EntryOutOfRangeException e) {
				// An out-of-range entry ends iteration with an unchecked exception rather than
				// being skipped.
				Debug.logError(e, "Unexpected error loading an entry");
				throw new TractionRuntimeException(e);
			}
		}

		if (ret == null) {
			return ImmutableList.of();
		} else {
			return ret;
		}
	}

	/**
	 * Only a scan for type 8 considers type 0 or 1 records; every other combination returns false.
	 */
	private final boolean isSelfPublishCandidate(long fqid, int thisEntryType) {
		if (entryTypeForStatusChangeOperation != 8) {
			// not looking for publish, doesn't apply
			return false;
		}

		if (thisEntryType != 0 && thisEntryType != 1) {
			// this is looking for new entries or preedited entries: this isn't that
			return false;
		}
		return true;
	}

	/**
	 * Checks that a new or preedited record hasn't been seen before, is the first version
	 * with published status in the range, and has no publish reference from another entry
	 * targeting this version.
	 */
	private final boolean isStillSelfPublishCandidate(long fqid, long origFqid, int thisEntryType) throws EntryOutOfRangeException {
		// seen_ is keyed by original id, so once any version of an entry has been returned,
		// versions of it scanned later are rejected here first.
		if (seen_.contains(origFqid)) {
			return false;
		}
		if (!StatusMatcher.isFirstWithStatus(fqid, Status.PUBLISHED, this.range)) {
			return false;
		}
		// One qualifying publish reference is enough to reject the record.
		for (TsiDbReferenceInfo ref : journalInfo.meta().getBasicEntryMetadata(fqid, false, jreq.getRequestModerationParameters()).getAllReferences(1)) {
			if (isPublishReferenceFromOtherEntryTargetingThisVersion(fqid, origFqid, thisEntryType, ref)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Example: for a preedit F whose original is O, a publishes reference from O to F or from F to
	 * itself is ignored, while one from another entry X to F counts.
	 */
	private static final boolean isPublishReferenceFromOtherEntryTargetingThisVersion(long fqid, long origFqid, int thisEntryType, ReferenceInfo ref) {
		if (ref.getCode() != ReferenceTypeCode.PUBLISHES.code) {
			// not a publish reference: not what we're looking for
			return false;
		}

		if (ref.getObjectEntryId() != fqid) {
			// not referring to the current entry
			return false;
		}
		long subjFqid = ref.getSubjectEntryId();
		if (subjFqid == fqid) {
			// the reference comes from this entry itself: explicitly OK
			return false;
		}

		if (thisEntryType == 1 && subjFqid == origFqid) {
			// the reference comes from the original entry, but we're actually dealing with its preedit
			return false;
		}

		// a publish reference from another entry targets this version
		return true;
	}

	private final List<Entry_> collectNewReferencedHeadEntries(entry msg) throws EntryOutOfRangeException {
		// collects the referenced and matching entries that haven't been seen before
		// adds them to the hash set (!) so that they are ignored here-after
		XRefSet xrs = new XRefSet(msg.getFqid(), msg, -1, 2, false, jreq);
		XRefVector xrv = xrs.getReferences();
		int sz = xrv.size();
		List<Entry_> retEntries = new ArrayList<>();
		// Every entry in the batch takes the moderation record's date as its sort date.
		if (sz > 0) {
			Date sortDate = msg.getMsgDate();
			for (int i = 0; i < sz; i++) {
				long targetFqid = xrv.elementAt(i).showFqid();
				// Filtering, loading and seen_ use the original id, while the matcher receives the
				// referenced id.
				long originalTargetFqid = meta().getOriginal(targetFqid);

				Entry_ target = getResult(targetFqid, originalTargetFqid);
				if (target != null) {
					target.setSortDate(sortDate);
					retEntries.add(target);
					// Added at once, so a record that references the same entry twice returns it
					// only once.
					seen_.add(originalTargetFqid);
				}
			}
		}
		return retEntries;
	}

	private final boolean visibleInMode(entry msg) {
		return jreq.ctx.checkEntryVisibleToUser(new TsiDbEntryInfo(msg), jreq, PermissionsTestModerationMode.REQUESTED_MODE).isAllowed();
	}

	/**
	 * A null filter accepts every entry.
	 */
	private final boolean matchesSdkFilter(Entry_ target) {
		if ((sdkFilter == null) || sdkFilter.test(target)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for any rejection: the basic filter on the original id, an excised entry, one
	 * already seen, no matcher match, not visible, hidden when the request excludes hidden
	 * articles, or the SDK filter.
	 */
	private final Entry_ getResult(long targetFqid, long originalTargetFqid) throws EntryOutOfRangeException {
		if (!basicFilter.test(originalTargetFqid)) {
			return null;
		}

		entry refMsg = Entry_.getEntry(originalTargetFqid, 7, jreq);
		if (!refMsg.isExcised() && !seen_.contains(originalTargetFqid) && statusMatcher.matches(targetFqid, refMsg, range)
				&& visibleInMode(refMsg)) {

			Entry_ target = Entry_.forNormal(journalInfo, originalTargetFqid, refMsg, jreq);
			if (target.isHidden() && !jreq.includeHiddenArticles()) {
				return null;
			}

			if (matchesSdkFilter(target)) {
				return target;
			} 
		}

		return null;
	}

}
