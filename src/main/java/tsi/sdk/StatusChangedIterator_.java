package tsi.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Project;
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

/**
 * Iterate entries whose status was changed by a moderation operation.
 *
 */
public final class StatusChangedIterator_ extends AbstractTsiDbEntryIterator implements EntryIterator {

	/** shared matcher instances, one per status change operation */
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
	private static final StatusMatcher UNPUBLISHED_STATUS_MATCHER = new StatusMatcher() {
		@Override
		public final boolean matches(long fqid, entry msg, daterange range) {
			return msg.isDraft(); // just the draft flag
		}

		@Override
		public final String toString() {
			return "Match unpublished";
		}
	};
	private static final StatusMatcher REJECTED_STATUS_MATCHER = new StatusMatcher() {
		@Override
		public final boolean matches(long fqid, entry msg, daterange range) {
			// test just the hidden flag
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
	 * Create an {@link StatusChangedIterator_} to iterate over the entries that had a particular status set.
	 * <p>
	 *
	 * @param meta Metadata
	 * @param jreq The journal request
	 * @param msgtype The entry type of the status change operation: publish (8), unpublish (9), lock (10),
	 *            unlock (11), reject (12) or unreject (13)
	 */
	public static final StatusChangedIterator_ createInstance(TsiDbJournalInfo meta, JournalRequest_ jreq, int msgtype) {
		StatusMatcher statusMatcher = getStatusMatcherForModerationRecordTargetTest(msgtype);
		EntryMapping mapping = EntryMapping.createDefaultInstance(jreq);
		return new StatusChangedIterator_(meta, jreq, mapping, msgtype, statusMatcher);
	}

	/**
	 * Create the appropriate status matcher for looking at the target version, based on the operation previously
	 * performed.
	 */
	private static final StatusMatcher getStatusMatcherForModerationRecordTargetTest(int msgtype) {
		StatusMatcher matcher;
		switch (msgtype) {
			case 8:
				matcher = PUBLISHED_STATUS_MATCHER;
				break;
			case 9:
				matcher = UNPUBLISHED_STATUS_MATCHER;
				break;
			case 10:
				matcher = LOCKED_STATUS_MATCHER;
				break;
			case 11:
				matcher = UNLOCKED_STATUS_MATCHER;
				break;
			case 12:
				matcher = REJECTED_STATUS_MATCHER;
				break;
			case 13:
				matcher = UNREJECTED_STATUS_MATCHER;
				break;
			default:
				throw new IllegalArgumentException(msgtype + " (" + Entry.Type.toName(msgtype) + ") is not supported");
		}
		return matcher;
	}

	/** the originals of the entries we've seen so far */
	private final HashSet<Long> seen_ = new HashSet<>();
	/**
	 * The type of entry. Not the entry we're reporting, instead looking for entries of this message ID, performing the
	 * appropriate {@link StatusMatcher}, and in turn returning any of the entries there were referenced by that message
	 * ID.
	 */
	private final int msgtype;
	private final StatusMatcher statusMatcher;
	private final FqidPredicate basicFilter;
	private final AbstractEntryPredicate sdkFilter;
	private final EntryMapping mapping_;
	private final daterange range;
	private Iterator<Entry_> next = null;
	private final int stopind_;
	private final int startind_;
	private int curind_;
	private final int minimum_;
	private int found = 0;

	private StatusChangedIterator_(TsiDbJournalInfo meta, JournalRequest_ jreq, EntryMapping mapping, int msgtype, StatusMatcher statusMatcher) {
		super(meta, jreq);
		//
		// set up the range
		mapping_ = mapping;
		range = daterange.createDefaultInstance(jreq);
		mapping.cvtDateRange(range);
		stopind_ = range.stopind;
		startind_ = range.startind;
		curind_ = stopind_ - 1;
		minimum_ = jreq.getMinResults();
		//
		this.msgtype = msgtype;
		this.statusMatcher = statusMatcher;
		this.basicFilter = EntryFilters.getNormalTypeFilter(meta, jreq);
		this.sdkFilter = EntryFilters.getDefaultSdkFilter(jreq);
		Debug.explain.println("Using ", this);
	}

	@Override
	public final String toString() {
		return new StringBuilder("StatusChanged:{").append(Entry.Type.toName(msgtype)).append("; ").append(getParamsString()).append("; ").append(range.toSdkString()).append("}").toString();
	}

	@Override
	public final boolean hasNext() {

		ensureNext();

		if (next.hasNext()) {
			return true;
		}

		return false;
	}

	@Override
	public final Entry next() {

		ensureNext();

		if (next.hasNext()) {
			Entry ret = next.next();
			if (!next.hasNext()) {
				// Dropping the spent batch makes the next hasNext or next call scan for another
				// batch instead of reporting the end.
				this.next = null; // in case the iterator is reused, see 'ensureNext' above
			}
			return ret;
		}
		throw new NoSuchElementException();
	}

	@Override
	public final void reset() {
		// Restores the constructor's starting state so that iteration begins again from the newest
		// index in the range.
		curind_ = (stopind_ - 1);
		found = 0;
		next = null;
		seen_.clear();
	}

	@Override
	public final int getSortOrder() {
		return 2;
	}

	@Override
	public EntryIterator copy() {
		// The copy gets fresh position, count and seen-set state, but it shares the mapping with
		// this iterator.
		return new StatusChangedIterator_(journalInfo, jreq, mapping_, msgtype, statusMatcher);
	}

	// =======================================================
	// --private methods--
	// =======================================================

	private final String getParamsString() {
		return StringUtil.join(jreq.getProjects().stream().mapToInt(Project::getId).boxed(), ',');
	}

	private final void ensureNext() {
		if (next == null) {
			next = findNext().iterator();
		}
	}

	/**
	 * Find the next batch of matching entries.
	 */
	private final List<Entry_> findNext() {
		List<Entry_> ret = null;
		// Scan backwards from stopind_ - 1. Inside the date range it keeps going until a batch is
		// found; below startind_ it continues toward index 0 only while fewer than minimum_
		// results have been found. For example, with startind_ 50 and minimum_ 10, after 4 results
		// it may keep reading indexes below 50.
		while (ret == null && (curind_ >= startind_ || (curind_ >= 0 && found < minimum_))) {
			try {

				entry msg;

				// Find the next entry that we're going to consider
				//
				long fqid = mapping_.cvtIndex2Fqmessid(curind_--);
				// Skips excluded indexes but stops at startind_, so the fqid may still be
				// excluded; the includeFqmessid test below covers that case.
				while (!mapping_.includeFqmessid(fqid) && curind_ >= startind_) {
					fqid = mapping_.cvtIndex2Fqmessid(curind_--);
				}

				if (mapping_.includeFqmessid(fqid)) {
					int thisEntryType = entry.getEntryType(fqid);
					if (thisEntryType == msgtype) {

						// Found the target version of the operation we're looking for; for
						// each referenced entry, see if it meets the requirements
						//
						msg = Entry_.getEntry(fqid, 71, jreq);
						// Excised or invisible operation entries contribute nothing, so their
						// referenced entries are never reported through them.
						if (!msg.isExcised() && jreq.ctx.checkEntryVisibleToUser(new TsiDbEntryInfo(msg), jreq, PermissionsTestModerationMode.REQUESTED_MODE).isAllowed()) {
							List<Entry_> retEntries = collectNewReferencedHeadEntries(msg);
							if (!retEntries.isEmpty()) {
								ret = retEntries;
								// found counts entries returned, not operation entries visited,
								// because minimum_ refers to results.
								found += retEntries.size();
							}
						}

					} else if (isSelfPublishCandidate(fqid, thisEntryType)) {

						// Need to special case self-publish as the PUBLISHES relationship is
						// directly between versions of the entry being published
						//
						// See if this is an entry that has a PublishesReference and was
						// published at the time we're querying about; in other words,
						// was this the actual entry that initiated the publishing in this time range?
						// Don't want the entry to be seen multiple times if there have been multiple
						// versions published
						//
						long origFqid = meta().getOriginal(fqid);

						// Self-publish is only considered when this iterator tracks publish
						// operations (type 8) and the version is of type 0 or 1.
						if (isStillSelfPublishCandidate(fqid, origFqid, thisEntryType)) {

							msg = Entry_.getEntry(origFqid, 71, jreq);
							if (visibleInMode(msg)) {

								// check to make sure the type filter passes
								//
								if (basicFilter.test(origFqid)) {
									msg = Entry_.getEntry(origFqid, 7, jreq);
									Entry_ target = Entry_.forNormal(journalInfo, origFqid, msg, jreq);
									if (matchesSdkFilter(target)) {
										// NB: Use the status date, not latest version
										target.setSortDate(tsiDb.Meta.getEntryDate(fqid));
										found++;
										ret = ImmutableList.of(target);
										// Recording the original stops later versions of the same
										// entry from being reported again during this pass.
										seen_.add(origFqid);
									}
								}
							}
						}

					}
				}
			} catch (EntryOutOfRangeException e) {
				Debug.logError(e, "Unexpected error loading an entry");
				throw new TractionRuntimeException(e);
			}
		}

		if (ret == null) {
			ret = ImmutableList.of();
		}

		return ret;
	}

	/**
	 * Could this be an entry that was directly self-published?
	 *
	 * @param fqid the entry
	 * @param msgtype the type
	 * @return true if this could be an entry that was directly self-published
	 */
	private final boolean isSelfPublishCandidate(long fqid, int msgtype) {
		if (this.msgtype != 8) {
			return false;
		} else if (msgtype != 0 && msgtype != 1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Check to see if this is an entry that was directly self-published.
	 *
	 * @param fqid the fqid of the target version
	 * @param origFqid the original of that version
	 * @param msgtype the message type for this version
	 * @return true if this is an entry that was directly self-published
	 * @throws EntryOutOfRangeException
	 */
	private final boolean isStillSelfPublishCandidate(long fqid, long origFqid, int msgtype) throws EntryOutOfRangeException {
		// Checked first because it is the cheapest test; a repeat original needs no metadata
		// lookup.
		if (seen_.contains(origFqid)) {
			return false; // already seen
		} else if (!StatusMatcher.isFirstWithStatus(fqid, Status.PUBLISHED, range)) {
			return false; // this version wasn't the first published one in this range
		} else {
			// Any PUBLISHES reference from another entry aimed at this version means another entry
			// did the publishing, so this is not a self-publish.
			for (TsiDbReferenceInfo ref : journalInfo.meta().getBasicEntryMetadata(fqid, false, jreq.getRequestModerationParameters()).getAllReferences(1)) {
				if (isPublishReferenceFromOtherEntryTargetingThisVersion(fqid, origFqid, msgtype, ref)) {
					return false; // published by another entry
				}
			}
			return true;
		}
	}

	private static final boolean isPublishReferenceFromOtherEntryTargetingThisVersion(long fqid, long origFqid, int msgtype, ReferenceInfo ref) {
		if (ref.getCode() != ReferenceTypeCode.PUBLISHES.code) {
			return false; // not a publish reference
		} else if (ref.getObjectEntryId() != fqid) {
			return false; // not referencing this version
		} else {
			// it's a publish reference aimed at this version; let's see if it's from another entry
			long subjFqid = ref.getSubjectEntryId();
			if (subjFqid == fqid) {
				return false; // it's from this version
			} else if (msgtype == 1 && subjFqid == origFqid) {
				return false; // it's from the original of this entry
			}
			return true; // it's targeting this version from another entry
		}
	}

	/**
	 * Create entries for the new entries referenced from this message.
	 *
	 * @param msg the message
	 * @return a list of matching entries for this message
	 * @throws EntryOutOfRangeException
	 */
	private final List<Entry_> collectNewReferencedHeadEntries(entry msg) throws EntryOutOfRangeException {

		XRefSet xrs = new XRefSet(msg.getFqid(), msg, -1, 2, false, jreq);
		XRefVector xrv = xrs.getReferences();
		int sz = xrv.size();
		List<Entry_> retEntries = new ArrayList<>();
		if (sz > 0) {
			// NB: since we're going in reverse, this will take up older and older dates
			Date sortDate = msg.getMsgDate();
			Entry_ target;

			for (int i = 0; i < sz; i++) {
				long targetFqid = xrv.elementAt(i).showFqid();
				long originalTargetFqid = meta().getOriginal(targetFqid);
				// Null covers filtered, excised, already seen, non-matching, invisible or hidden
				// targets.
				target = getResult(targetFqid, originalTargetFqid); // only returns if they pass the filters
				if (target != null) {
					target.setSortDate(sortDate);
					retEntries.add(target);
					seen_.add(originalTargetFqid);
				}
			}
		}

		return retEntries;
	}

	private final boolean visibleInMode(entry msg) {
		return jreq.ctx.checkEntryVisibleToUser(new TsiDbEntryInfo(msg), jreq, PermissionsTestModerationMode.REQUESTED_MODE).isAllowed();
	}

	private final boolean matchesSdkFilter(Entry_ target) {
		if (sdkFilter != null) {
			if (!sdkFilter.test(target)) {
				return false; // no match
			}
		}
		return true;
	}

	private final Entry_ getResult(long targetFqid, long originalTargetFqid) throws EntryOutOfRangeException {

		// check the fqidFilter to see if we should consider this normally
		if (!basicFilter.test(originalTargetFqid)) {
			return null;
		}

		entry refMsg = Entry_.getEntry(originalTargetFqid, 7, jreq);
		// The status is tested on the target version, but the entry is loaded and reported by its
		// original.
		if (!refMsg.isExcised() && !seen_.contains(originalTargetFqid) && statusMatcher.matches(targetFqid, refMsg, range)) {
			if (visibleInMode(refMsg)) {
				Entry_ target = Entry_.forNormal(journalInfo, originalTargetFqid, refMsg, jreq);
				// Hidden entries are reported only when the request asks for them, even for the
				// reject matcher.
				if (!target.isHidden() || jreq.includeHiddenArticles()) {
					// passes visibility testing; see if it matches the filter terms
					if (matchesSdkFilter(target)) {
						return target; // only return if they match
					}
				}
				// every other case falls through and returns null
			}
		}
		return null;
	}

}
