package com.bralatix.sdk.results;

import com.bralatix.sdk.search.Document;

/**
 * Abstract {@code TractionResultSet} implementation.
 *
 * @param <R>
 *        the request type
 * @param <T>
 *        the {@code Document} object type
 *
 */
public abstract class AbstractResultSet<R, T extends Document>
	implements DocumentResultSet<T>
{

	/**
	 * Subclasses return this field from their request accessors.
	 */
	protected final R request;

	protected AbstractResultSet(final R request)
	{
		this.request = request;
	}

}
