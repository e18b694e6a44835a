package tsi.sdk;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.iter.EntryIterator;

import core.traction.journal.atom.data.UserDataInterpreter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbTractionId;
import tsi.daterange;
import tsi.entry;
import tsi.journal.TsiDbEntryInfo;
import tsi.view.XRef;
import tsi.view.XRefSet;
import tsi.view.XRefVector;

/**
 * Walks entries from newest index down and yields each active thread root once, in the order its
 * latest qualifying post is met.
 */
public final class ActiveThreadIterator_ extends AbstractTsiDbEntryIterator
		implements EntryIterator {
	/**
	 * Entry types that count as thread posts; anything else is skipped.
	 */
	private static final List<Integer> POSSIBLE_ENTRY_TYPES = Arrays
			.asList(Integer.valueOf(0),
					Integer.valueOf(5), Integer.valueOf(-3));

	private Entry next_;

	private final int commentRefMask;

	private final Set<String> customCommentTypes;

	private int curind_ = 0;
	private int stopind_ = 0;
	private int startind_ = 0;
	private int returned_ = 0;
	private int minimum_ = 0;

	private HashSet<Integer> jreqProjs_;

	private EntryMapping mapping_;

	private TsiDbProject project_;

	private final HashSet<Long> seenRootFqids;
	
	public ActiveThreadIterator_(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, EntryMapping mapping) {
		super(journalInfo, jreq);
		mapping_ = mapping;

		jreq.getEntryFormat();
		daterange range = Journal_.dtrange(jreq);
		mapping.cvtDateRange(range);

		stopind_ = range.stopind;
		startind_ = range.startind;
		minimum_ = jreq.getMinResults();

		jreqProjs_ = new HashSet<Integer>();
		for (Project p : jreq.getProjects()) {
			jreqProjs_.add(Integer.valueOf((int) p.getId()));
		}
		Set<String> customTypes;

		UserDataInterpreter userData = jreq.ctx.user().getUserDataInterpreter();
		int unconvertedCommentRefMask = userData.getCommentReferenceTypeBitmask();

		/*
		 * Pick up default comment reference types
		 */
		unconvertedCommentRefMask |= 0x80;

		// Custom reference verbs are only consulted when bit 0x01 is set; null means any comment
		// reference is taken as the parent.
		if ((unconvertedCommentRefMask & 0x01) != 0) {
			customTypes = userData.getCommentCustomReferenceTypes();
		} else {
			customTypes = null;
		}
		customCommentTypes = customTypes;
		commentRefMask = ReferenceType_.convertTypeMask(unconvertedCommentRefMask);
		/*
		 * This set will track whether we've seen a given fqid as the root
		 * portion of a thread.
		 */
		seenRootFqids = new HashSet<Long>();
		// reset() primes next_, so the first entry is found during construction.
		reset();
	}

	public Entry nextEntry() {
		Entry ret = next_;
		next_ = findNext();
		return ret;
	}

	public boolean hasNext() {
		return next_ != null;
	}

	private Entry findNext() {
		Entry_ ret = null;
		// Stops at the start of the date range, but keeps going back toward index 0 while fewer
		// than the minimum results have been returned.
		while (ret == null && (curind_ >= startind_ || (curind_ >= 0 && returned_ < minimum_))) {
			try {
				long fqid = mapping_.cvtIndex2Fqmessid(curind_--);
				// curind_ is decremented on every read, so an excluded fqid at the boundary can
				// still leave the loop; it is rechecked below.
				while (!mapping_.includeFqmessid(fqid) && (curind_ >= startind_)) {
					fqid = mapping_.cvtIndex2Fqmessid(curind_--);
				}

				if (mapping_.includeFqmessid(fqid)) {
					TsiDbTractionId tractionId = atoms().getEntryId(project_, fqid);
					if (tractionId.hasVisible(jreq) || jreq.includeHiddenArticles()) {
						entry msg = Entry_.getEntry(fqid, 71, jreq);
						if ((!msg.isExcised())
								&& POSSIBLE_ENTRY_TYPES.contains(Integer
										.valueOf(msg.getEntryType()))
								&& jreq.ctx.checkEntryVisibleToUser(new TsiDbEntryInfo(msg), jreq, CheckDraft.MODE).isAllowed()) {
							// May return null, for example for a root already yielded, so the loop
							// continues.
							ret = getRootToInclude(fqid, tractionId);
						}
					}
				}
			} catch (EntryOutOfRangeException e) {
				throw new TractionRuntimeException(e);
			}
		}
		return ret;
	}

	/**
	 * Check to determine what thread root, if any, should be included. For an
	 * inactive thread, we return a null root. For an initial iteration, we
	 * return the actual post. Otherwise, we find and return the actual root.
	 */
	private final Entry_ getRootToInclude(long fqid, TsiDbTractionId tractionId)
			throws EntryOutOfRangeException {
		/*
		 * We have to load the root. In the event that we don't have a parent,
		 * then we'll load the current entry as the root, in order to get the
		 * most current last post date.
		 */
		long parentFqid = getCommentParent(fqid);
		long rootFqid;
		// A post with no parent is its own root, and is only kept when inactive roots are
		// requested.
		if (parentFqid == -1) {
			if (jreq.includeInactiveThreadRoots()) {
				// First time
				rootFqid = fqid;
			} else {
				return null;
			}
		} else {
			rootFqid = getCommentRoot(parentFqid);
		}
		TsiDbTractionId rootID = atoms().getEntryId(rootFqid);

		return getCommentRoot(fqid, tractionId, rootFqid, rootID);
	}

	/**
	 * This gets the nominated comment root - we return a null if for any reason
	 * this is not appropriate.
	 */
	private Entry_ getCommentRoot(long fqid, TsiDbTractionId tractionId, long rootFqid, TsiDbTractionId rootID)
			throws EntryOutOfRangeException {
		// Roots outside the requested projects are dropped even when the comment is inside them.
		if (jreqProjs_.contains(Integer.valueOf((int)(rootID.getProject().getId())))) {
			if (!seenRootFqids.contains(Long.valueOf(rootFqid))) {
				Entry_ rootEntry = new Entry_(journalInfo, rootID, Entry_.getEntry(rootFqid, 7, jreq), jreq);
				// When reached through a reply, the root sorts by that reply's date rather than
				// its own.
				if (fqid != rootFqid) {
					// Set the sort date for the article.
					entry msg = Entry_.getEntry(fqid, 7, jreq);
					rootEntry.setSortDate(msg.getMsgDate());
				}
				// Each root is returned at most once per pass; reset() clears this set.
				seenRootFqids.add(Long.valueOf(rootFqid));
				rootEntry.exploreThread();
				returned_++;
				return rootEntry;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * This takes an fqmessid and returns the fqmessid of its parent, or -1 if
	 * there is none.
	 */
	private final long getCommentParent(long fqid) {
		long ret;
		try {
			XRefSet xrs = new XRefSet(fqid, null, commentRefMask,
					2, false, jreq);
			XRefVector xrv = xrs.getReferences();
			XRef cp = null;
			int sz = xrv.size();
			if (sz != 0) {
				// Without custom types only the first reference is considered, and only if its
				// target is visible.
				if (customCommentTypes == null) {
					cp = xrv.elementAt(0);
					if (!isParentStatusOK(cp)) {
						cp = null;
					}
				} else {						
					for (int i = 0; cp == null && i < sz; i++) {
						XRef x = xrv.elementAt(i);
						if (isParentStatusOK(x)) {
							int vn = x.verb();
							// Negative verbs denote the default comment type.
							if (vn < 0) {
								/*
								 * Default comment reference type
								 */
								cp = x;
							} else {
								ReferenceType_ rt = atoms().getReferenceType(vn);
								if (customCommentTypes.contains(rt.getVerb())) {
									cp = x;
								}
							}
						}
					}
				}
			}
			if (cp != null) {
				ret = cp.show();
			} else {
				ret = -1;
			}
		} catch (EntryOutOfRangeException eore) {
			/*
			 * This is a legitimate return - not an error.
			 */
			ret = -1;
		}

		return ret;
	}

	protected final boolean isParentStatusOK(XRef xref) {
		/*
		 * If we are including hidden articles, we'll take anything
		 */
		if (!jreq.includeHiddenArticles()
				&& meta()
						.getLatestVisible(xref.show(), jreq.getUserContext().getSecurityManager()) == -1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Return the fqmessid of the thread root by walking up the comment
	 * parents. We stop when the parent equals the first entry.
	 */
	protected final long getCommentRoot(long fqid) {
		/*
		 * Start with the current fqid
		 */
		long curFqid = fqid;
		long parentFqid = getCommentParent(curFqid);
		while (parentFqid != -1) {
			/*
			 * We have a parent...
			 */
			if (parentFqid == fqid) {
				return curFqid;
			}
			curFqid = parentFqid;
			parentFqid = getCommentParent(curFqid);
		}
		return curFqid;
	}
	
	public void reset() {
		// Iteration starts at the last index below stopind_ and moves downward.
		curind_ = stopind_ - 1;
		seenRootFqids.clear();
		returned_ = 0;
		next_ = findNext();
	}

	@Override
	public final int getSortOrder() {
		return 6;
	}
}
