/*
 * Carries the sticky and local requests plus the search query for an external search engine query.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.search.SearchQuery;

public interface ExternalSearchEngineQueryParameters
{

	CJournalRequest getStickyRequest();

	CJournalRequest getLocalRequest();

	SearchQuery<?, ?> getSearchQuery();
}
