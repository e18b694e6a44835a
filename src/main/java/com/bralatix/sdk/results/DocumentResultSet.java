package com.bralatix.sdk.results;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.search.Document;

/**
 * {@code TractionResultSet} that has been generated using {@link CJournalRequest}s.
 *
 */
public interface DocumentResultSet<T extends Document>
	extends TractionResultSet<T>
{

	/**
	 * Gets the active {@link CJournalRequest}.
	 * 
	 * @return the {@code CJournalRequest}
	 */
	CJournalRequest getJournalRequest();

}
