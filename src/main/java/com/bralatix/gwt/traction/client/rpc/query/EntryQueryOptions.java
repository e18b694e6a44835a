/*
 * Concrete options for EntryDetails queries, used by EntryQueryParameters. It adds nothing and
 * passes maxResults, the custom template query, the display template and searchPageNames up the
 * chain.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

public final class EntryQueryOptions extends AbstractGenericEntryQueryOptions<EntryDetails>
{
	public EntryQueryOptions()
	{
	}

	public EntryQueryOptions(int maxResults,
			TemplateEvaluationParameters customSdlQuery,
			String customResultDisplaySdlTemplate,
			boolean searchPageNames)
	{
		super(maxResults, customSdlQuery, customResultDisplaySdlTemplate, searchPageNames);
	}
}
