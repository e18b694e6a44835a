package com.bralatix.sdk.results;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;

/**
 * Set of {@code Entry} objects, typically created via queries.
 *
 */
public interface EntryResultSet
	extends DocumentResultSet<Entry>
{

	/**
	 * Gets the sort order.
	 *
	 * @return the sort order
	 */
	default int getSortOrder()
	{
		// The sort order is read from the journal request, so getJournalRequest must not return
		// null.
		return getJournalRequest().getSortOrder();
	}

	final class EmptyEntryResultSet
		extends AbstractEmptyResultSet<CJournalRequest, Entry>
		implements EntryResultSet
	{

		/**
		 * The constructor is private, so only code nested in EntryResultSet can create empty entry
		 * results.
		 */
		private EmptyEntryResultSet(final CJournalRequest jrequest)
		{
			super(jrequest);
		}

		@Override
		public final CJournalRequest getJournalRequest()
		{
			return request;
		}

	}

}
