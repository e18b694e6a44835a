/*
 * Result-set provider taking external search engine parameters and returning a wildcard-typed
 * QueryResult.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.search.QueryResult;

public interface ExternalSeachEngineDocumentsProvider
	extends
	ResultSetProvider<ExternalSearchEngineQueryParameters, QueryResult<?, ?>>
{
}
