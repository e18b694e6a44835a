/*
 * Options for atom queries, adding includeInactive to QueryOptions and serving as the option type
 * that AbstractAtomQueryParameters requires.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

public abstract class AtomQueryOptions<T> extends QueryOptions<T>
{
	/**
	 * Left false by the no-argument constructor.
	 */
	public boolean includeInactive;

	public AtomQueryOptions()
	{
	}

	public AtomQueryOptions(int maxResults,
			TemplateEvaluationParameters customSdlQuery,
			String customResultDisplaySdlTemplate,
			boolean includeInactive)
	{
		super(maxResults, customSdlQuery, customResultDisplaySdlTemplate);

		this.includeInactive = includeInactive;
	}
}
