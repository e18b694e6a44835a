/*
 * Base for entry iterators over the TSI store, with a helper that trims results fetched beyond the
 * focus range only to satisfy minResults.
 */
package tsi.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;

import java.util.Date;
import java.util.List;

import tsi.admin.TsiDbJournalInfo;
import tsi.tsiDb;

/**
 *	Abstract parent class for TsiStore-backed entry iterators.
 */
public abstract class AbstractTsiDbEntryIterator extends AbstractTsiDbObjectIterator<Entry> implements EntryIterator {
	/**
	 * Counts leading FQIDs whose entry date is not before the focus begin date, stopping at the
	 * first earlier one, then keeps at least min of them. Example: three leading entries in range,
	 * min 5, eight results keeps five; with min 2 it keeps three.
	 */
	protected static final List<Long> getClippedResultsForMinOvershoot(CJournalRequest jrequest,
																	   List<Long> resultFqids)
	{
		int min = jrequest.getMinResults();
		if ((min > 0) && ! jrequest.getFocusRange().isAllTime())
		{
			Date sDate = jrequest.getFocusRange().getBeginDate();
			int keepCount = 0;
			for (long fqid : resultFqids)
			{
				Date tDate = tsiDb.Meta.getEntryDate(fqid);
				if (tDate.before(sDate))
				{
					break;
				}
				++keepCount;
			}
			if (keepCount < min)
			{
				keepCount = min;
			}
			// Returning the whole list avoids subList throwing when min exceeds the result count,
			// as with min 5 and four results.
			if (keepCount > resultFqids.size())
			{
				return resultFqids;
			}
			return resultFqids.subList(0, keepCount);
		}
		return resultFqids;
	}
	protected AbstractTsiDbEntryIterator(TsiDbJournalInfo journalInfo,
										 JournalRequest_ jreq)
	{
		super(journalInfo, jreq);
	}
}
