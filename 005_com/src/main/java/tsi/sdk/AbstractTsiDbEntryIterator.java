package tsi.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;

import java.util.Date;
import java.util.List;

import tsi.admin.TsiDbJournalInfo;
import tsi.tsiDb;

/**
 * Base class for entry iterators over the TSI database;
 * {@link #next()} delegates to {@code nextEntry()}.
 */
public abstract class AbstractTsiDbEntryIterator extends
		AbstractTsiDbObjectIterator<Entry> implements EntryIterator {

	/**
	 * If a minimum number of results is requested and the focus range is not
	 * all time, keeps the leading results dated at or after the focus range
	 * begin date, but at least the minimum number of results.
	 *
	 * @param jrequest
	 *            generally the entry iterator's journal request
	 * @param resultFqids
	 *            the result FQIDs
	 * @return a leading sublist of {@code resultFqids}, or
	 *         {@code resultFqids} itself if the minimum is not greater than
	 *         {@code 0}, the focus range is all time, or the kept count
	 *         exceeds the list size
	 */
	protected static final List<Long> getClippedResultsForMinOvershoot(
			final CJournalRequest jrequest, final List<Long> resultFqids) {

		final int min = jrequest.getMinResults();

		// Without a minimum, or when the focus range is all time, there is nothing to clip.
		if (min <= 0 || jrequest.getFocusRange().isAllTime()) {
			return resultFqids;
		} else {
			Date sDate = jrequest.getFocusRange().getBeginDate();
			int keepCount = 0;

			for (final long fqid : resultFqids) {
				final Date date = tsiDb.Meta.getEntryDate(fqid);

				// This assumes the list is in reverse chronological order; keeping stops at the
				// first result dated before the focus begin.
				if (date.before(sDate)) {
					break;
				} else {
					keepCount++;
				}
			}

			if (keepCount < min) {
				// For example, min 10 with 4 results in range keeps the first 10 results.
				keepCount = min;
			}

			if (keepCount > resultFqids.size()) {
				// Returns the whole list when it is smaller than the kept count; otherwise it
				// returns a sublist view rather than a copy.
				return resultFqids;
			} else {
				return resultFqids.subList(0, keepCount);
			}
		}
	}

	protected AbstractTsiDbEntryIterator(final TsiDbJournalInfo journalInfo, final JournalRequest_ req) {
		super(journalInfo, req);
	}

  /**
   * @see #nextEntry()
   */
  @Override
  public final Entry next() {
    return nextEntry();
  }

}
