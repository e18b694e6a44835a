/*
 * Options for general entry queries, adding only the searchPageNames flag to the base entry
 * options. EntryQueryOptions is the concrete subclass that createDefaultInstance builds.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.ContentDetails;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

public abstract class AbstractGenericEntryQueryOptions<T extends ContentDetails> extends AbstractEntryQueryOptions<T>
{
	/**
	 * Set from the searchPageNames argument of EntryQueryParameters.createDefaultInstance; false
	 * when the no-argument constructor is used.
	 */
	public boolean searchPageNames;

	public AbstractGenericEntryQueryOptions()
	{
	}

	public AbstractGenericEntryQueryOptions(int maxResults,
			TemplateEvaluationParameters customSdlQuery,
			String customResultDisplaySdlTemplate,
			boolean searchPageNames)
	{
		super(maxResults, customSdlQuery, customResultDisplaySdlTemplate);

		this.searchPageNames = searchPageNames;
	}
}
