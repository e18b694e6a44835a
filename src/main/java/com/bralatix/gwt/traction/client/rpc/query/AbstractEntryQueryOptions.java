/*
 * Base options for queries over ContentDetails results, restricting the option type that
 * AbstractEntryQueryParameters accepts. It only forwards maxResults, the custom template query and
 * the result display template to QueryOptions.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.ContentDetails;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

public abstract class AbstractEntryQueryOptions<T extends ContentDetails> extends QueryOptions<T>
{
	public AbstractEntryQueryOptions()
	{
	}

	public AbstractEntryQueryOptions(int maxResults,
			TemplateEvaluationParameters customSdlQuery,
			String customResultDisplaySdlTemplate)
	{
		super(maxResults, customSdlQuery, customResultDisplaySdlTemplate);
	}
}
