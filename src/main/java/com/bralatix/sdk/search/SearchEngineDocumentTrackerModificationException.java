/*
 * Exception type for failures while changing the server-level document tracking index; all six
 * constructors forward their arguments unchanged to the matching TractionException constructor, so
 * message, cause and severity handling live entirely in that superclass. The class is final, so it
 * cannot be subclassed and callers catch exactly this type.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.TractionException;

/**
 * Thrown to indicate that a failure occurred while modifying the {@link SearchEngine SERVER-LEVEL document tracking index}.
 */
public final class SearchEngineDocumentTrackerModificationException extends TractionException
{
    /**
     * Kept fixed so serialized instances stay compatible with this class across builds.
     */
    private static final long serialVersionUID = -880361679217392292L;

    public SearchEngineDocumentTrackerModificationException()
    {
        super();
    }

    public SearchEngineDocumentTrackerModificationException(String message)
    {
        super(message);
    }

    public SearchEngineDocumentTrackerModificationException(Throwable cause)
    {
        super(cause);
    }

    public SearchEngineDocumentTrackerModificationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SearchEngineDocumentTrackerModificationException(String message, int cause_severity)
    {
        super(message, cause_severity);
    }

    public SearchEngineDocumentTrackerModificationException(String message, Throwable cause, int cause_severity)
    {
        super(message, cause, cause_severity);
    }
}
