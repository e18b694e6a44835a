/*
 * Turns a label added/removed query into a stream of entries. The constructor picks one of four
 * meta queries by status and keeps the response; reset then fills a one-entry lookahead that
 * nextEntry hands out and refills through findNext. findNext drains the response, skipping results
 * that fail the access, publication or duplicate checks. The response cursor, the seen-fqid set
 * and the lookahead are shared state, so reset rewinds all three together.
 */
package tsi.sdk;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GenericEntryIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tsi.AddedRemovedResponse;
import tsi.admin.TsiDbJournalInfo;
import tsi.daterange;
import tsi.entry;
import tsi.meta;

public final class AddedRemovedImpl_ extends GenericEntryIterator implements
		EntryIterator {

	private final TsiDbJournalInfo journalInfo;
	
	private final LabelName[] labels;

	private final JournalRequest_ jreq;

	private final AddedRemovedResponse addrem;

	private final TractionSecurityManager_ security;

	private final HashSet<Long> entryHash = new HashSet<Long>();

	private final int status;

	private Entry next;

	public AddedRemovedImpl_(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, LabelName[] labels, int status)
			throws IOException {
		this.journalInfo = journalInfo;
		this.jreq = jreq;
		this.labels = labels;
		this.status = status;

		security = jreq.ctx.security();

		daterange range = daterange.createDefaultInstance(jreq);
		
		ArrayList<Integer> catlist = new ArrayList<Integer>();
		for (LabelName ln : labels) {
			// Label ids are narrowed to int for the meta queries.
			catlist.add(Integer.valueOf((int) ln.getId()));
		}
		// Status 11 asks for removals, 101 for additions still present and 1001 for removals no
		// longer present; any other value, including unknown codes, falls back to plain additions.
		switch (status) {
		case 11:
			addrem = meta.getEntriesLabelRemoved(range, catlist,
					jreq.getMinResults(), jreq.getMaxResults(), jreq);
			break;
		case 101:
			// Special exception case - "added currently present"
			addrem = meta.getEntriesLabelAddedStillPresent(range, catlist,
					jreq.getMinResults(), jreq.getMaxResults(), jreq);
			break;
		case 1001:
			// Special exception case - "removed now absent"
			addrem = meta.getEntriesLabelRemovedNoLongerPresent(range, catlist,
					jreq.getMinResults(), jreq.getMaxResults(), jreq);
			break;
		default:
			addrem = meta.getEntriesLabelAdded(range, catlist, jreq.getMinResults(),
					jreq.getMaxResults(), jreq);
			break;
		}

		// Must come after addrem is assigned, since findNext reads it.
		reset();
	}

	protected final boolean extendedSliceToSatisfyMinimum() {
		return addrem.extendedSliceToSatisfyMinimum();
	}

	public Entry nextEntry() {
		Entry ret = next;
		next = findNext();
		return ret;
	}

	public boolean hasNext() {
		return next != null;
	}

	public Entry findNext() {
		while (addrem.hasNext()) {
			/*
			 * Get the next category XRef
			 */
			AddedRemovedResponse.Result result = addrem
					.nextResult();

			Entry_ ret = loadEntryFromNextResult(result);
			// A null means the result was filtered out, so the loop moves on to the next result
			// instead of ending.
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}

	private final Entry_ loadEntryFromNextResult(AddedRemovedResponse.Result result) {
		long fqid = result.getFqid();

		// Results the user may not access are dropped before any loading.
		if (!security.checkAccessFQID(fqid)) {
			return null;
		}
		// In draft preview mode unpublished entries may be returned; otherwise an entry with no
		// published version is skipped.
		if (jreq.isDraftPreviewMode(null, Engine.atoms.getEntryId(fqid))) {
            //
            // Okay to return drafts to preview
            //
        } else if (!entry.hasPublishedVersion(fqid)) {
            //
            // The entry must have been dropped from published state.
            // We skip it.
            //
            return null;
        }
		try {
			entry msg = Entry_.getEntry(fqid, 7, jreq);
			/*
			 * Is it newer than one we've already seen?
			 */
			Long latestUpdate = Long.valueOf(msg.getFqid());
			// The duplicate key is the fqid of the loaded message, so two results that load the
			// same message yield a single entry.
			if (entryHash.contains(latestUpdate)) {
				/*
				 * Already seen
				 */
				return null;
			} else {
				/*
				 * Add to hash and include
				 */
				entryHash.add(latestUpdate);
				Entry_ ret = new Entry_(journalInfo, fqid, msg, jreq, labels,
						this);
				// The sort date comes from the query result rather than from the message itself.
				ret.setSortDate(result.getDate());
				return ret;
			}
		} catch (EntryOutOfRangeException e) {
			// A load failure is logged and that result skipped, so iteration continues.
			Debug.logWarning(Debug.sdk, e, "Unable to load entry " + fqid);
			return null;
		}
	}

	public final void reset() {
		addrem.reset();
		// Clearing the seen set along with rewinding lets a second pass return the same entries
		// again.
		entryHash.clear();
		next = findNext();
	}

	/**
	 * Return the added/removed or added and present status of the label or labels.
	 */
	public final int getLabelStatus() {
		return status;
	}

	public final List<Integer> includeRequestedCategoriesAndDetermineStati(
			Long fqitemid, List<Long> catlist) {
		// Passes this iterator's status along with the caller's arguments.
		return addrem.includeRequestedCategoriesAndDetermineStati(fqitemid,
				catlist, status);
	}

	public final int getSortOrder() {
		return 22;
	}

}
