package com.bralatix.sdk.search;

import com.bralatix.sdk.TractionRuntimeException;

/**
 * There was an error when communicating with the search server while processing a chunk of batched documents to
 * update in the search index.
 *
 */
public final class SearchChunkFailedException extends TractionRuntimeException
{
    private static final long serialVersionUID = 2552729953925228908L;

    /**
     * Calls super.
     */
    public SearchChunkFailedException(SearchFailedException cause)
    {
        // The cause is always a SearchFailedException, which is what lets getCause narrow its
        // return type.
        super(cause);
    }

    /**
     * The cast cannot fail because the only constructor accepts a SearchFailedException as the
     * cause.
     */
    @Override
    public final SearchFailedException getCause()
    {
        return (SearchFailedException) super.getCause();
    }
}
