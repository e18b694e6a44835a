/*
 * Parameters for general entry queries, binding the option type to
 * AbstractGenericEntryQueryOptions so that searchPageNames travels with them. It adds no fields
 * and is declared as a concrete class.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.ContentDetails;

public class AbstractGenericEntryQueryParameters<T extends ContentDetails, O extends AbstractGenericEntryQueryOptions<T>> extends AbstractEntryQueryParameters<T, O>
{
	public AbstractGenericEntryQueryParameters()
	{
	}

	public AbstractGenericEntryQueryParameters(String queryText,
			QueryContext queryContext,
			QueryOtherProperties otherProperties,
			O options,
			ProjectScoping projects,
			UserScoping authors,
			EntryTypesScoping entryTypes)
	{
		super(queryText, queryContext, otherProperties, options, projects, authors, entryTypes);
	}
}
