/*
 * Exception type for failed search engine queries, whose constructors simply delegate to
 * TractionException with the same arguments. Unlike the two index exceptions it is not final, so
 * more specific query failures may extend it.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.TractionException;

/**
 * Indicates a failure while trying to query a {@link SearchEngine}.
 */
public class SearchFailedException extends TractionException
{
    private static final long serialVersionUID = 5684880869550335052L;

    public SearchFailedException()
    {
        super();
    }

    public SearchFailedException(String message)
    {
        super(message);
    }

    public SearchFailedException(Throwable cause)
    {
        super(cause);
    }

    public SearchFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The severity int is passed through without being read here; its meaning is set by
     * TractionException.
     */
    public SearchFailedException(String message, int cause_severity)
    {
        super(message, cause_severity);
    }

    public SearchFailedException(String message, Throwable cause, int cause_severity)
    {
        super(message, cause, cause_severity);
    }
}
