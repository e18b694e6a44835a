/*
 * Exception type for failures while modifying a search engine's index; its six constructors only
 * pass their arguments to the same-shaped TractionException constructors and add no state of their
 * own. Being final, it cannot be subclassed.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.TractionException;

/**
 * Thrown to indicate that a failure occurred while modifying the index of a {@link SearchEngine}.
 */
public final class SearchEngineIndexModificationException extends TractionException
{
    /**
     * Kept fixed so serialized instances stay compatible with this class.
     */
    private static final long serialVersionUID = -3722129162358840197L;

    public SearchEngineIndexModificationException()
    {
        super();
    }

    public SearchEngineIndexModificationException(String message)
    {
        super(message);
    }

    public SearchEngineIndexModificationException(Throwable cause)
    {
        super(cause);
    }

    public SearchEngineIndexModificationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SearchEngineIndexModificationException(String message, int cause_severity)
    {
        super(message, cause_severity);
    }

    public SearchEngineIndexModificationException(String message, Throwable cause, int cause_severity)
    {
        super(message, cause, cause_severity);
    }
}
