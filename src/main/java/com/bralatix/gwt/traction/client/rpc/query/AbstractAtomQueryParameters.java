/*
 * Base parameters for queries over ViewContent whose options must be AtomQueryOptions, which carry
 * includeInactive. It adds no fields and passes everything to QueryParameters.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.ViewContent;

public abstract class AbstractAtomQueryParameters<T extends ViewContent, O extends AtomQueryOptions<T>> extends QueryParameters<T, O>
{
	public AbstractAtomQueryParameters()
	{
	}

	public AbstractAtomQueryParameters(String queryText, QueryContext queryContext, QueryOtherProperties otherProperties, O options)
	{
		super(queryText, queryContext, otherProperties, options);
	}
}
