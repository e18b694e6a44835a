/*
 * Wraps AddedRemovedImpl_ in the generic entry-iterator wrapper and caps how many entries it hands
 * out, using the same one-entry lookahead. reset sets the cap to the minimum result count when the
 * impl extended its slice to meet that minimum, otherwise to the maximum, with -1 meaning no cap.
 * Once the cap is spent, findNext reports whether more results remained, unless the slice was
 * extended.
 */
package tsi.sdk;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.EntryIterator;

import core.traction.sdk.AbstractJournal;

import java.io.IOException;

import tsi.admin.TsiDbJournalInfo;

public final class AddedRemovedIterator_ extends AbstractTsiDbEntryIterator
		implements EntryIterator {

	private static final int WRAP_ITERATOR_FLAGS = 7;

	private final AddedRemovedImpl_ impl_;
	private final EntryIterator iter_;

	private Entry next_;
	private int remain_;

	public AddedRemovedIterator_(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, LabelName[] labels, int status) {
		super(journalInfo, jreq);
		/*
		 * We set the sort order internally and reset what the client passed in
		 * since we're going to feed the findNext() method anyway.
		 */
		switch (jreq.getSortOrder()) {
		// Client order 1 becomes 21 and 2 becomes 22; other values are left unchanged.
		case 1:
			jreq.setSortOrder(21);
			break;
		case 2:
			jreq.setSortOrder(22);
			break;
		default:
			break;
		}
		try {
			impl_ = new AddedRemovedImpl_(journalInfo, jreq, labels,
					status);
		} catch (IOException e) {
			// The IOException is rethrown unchecked.
			throw new RuntimeException(e);
		}
		iter_ = AbstractJournal.wrapEntryIterator(impl_, jreq, WRAP_ITERATOR_FLAGS,
				22);
		reset();
	}

	public final Entry nextEntry() {
		Entry ret = next_;
		next_ = findNext();
		return ret;
	}

	public final boolean hasNext() {
		return next_ != null;
	}

	private final Entry findNext() {
		Entry ret;
		// Decrements on every call: with a cap of 2, the first two calls take entries (2 to 1, 1
		// to 0) and the third sees 0 and stops.
		if (remain_-- > 0) {
			if (iter_.hasNext()) {
				ret = iter_.nextEntry();
			} else {
				ret = null;
			}
		} else {
			if (!impl_.extendedSliceToSatisfyMinimum()) {
				jreq.setHadMoreResults(iter_.hasNext());
			}
			ret = null;
		}
		return ret;
	}

	public final void reset() {
		iter_.reset();
		remain_ = impl_.extendedSliceToSatisfyMinimum() ? jreq
				.getMinResults() : jreq.getMaxResults();
		// -1 means no limit.
		if (remain_ == -1) {
			remain_ = Integer.MAX_VALUE;
		}
		next_ = findNext();
	}

	public final int getSortOrder() {
		return iter_.getSortOrder();
	}
}
