/*
 * Options for entry queries whose results are EntryDetails, adding the includeClosed flag.
 * GoalQueryOptions is its subclass, and GoalQueryParameters.createDefaultInstance sets the flag to
 * false.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

public abstract class AbstractPMEntryQueryOptions<T extends EntryDetails> extends AbstractEntryQueryOptions<T>
{
	/**
	 * Stays false unless given through the four-argument constructor.
	 */
	public boolean includeClosed;

	public AbstractPMEntryQueryOptions()
	{
	}

	public AbstractPMEntryQueryOptions(int maxResults,
			TemplateEvaluationParameters customSdlQuery,
			String customResultDisplaySdlTemplate,
			boolean includeClosed)
	{
		super(maxResults, customSdlQuery, customResultDisplaySdlTemplate);

		this.includeClosed = includeClosed;
	}
}
