/*
 * Signals failures while processing feeds, and each constructor hands its arguments unchanged to
 * the matching TractionException constructor. The class is marked with Guava's @Beta annotation.
 */
package core.traction.sdk.feed;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.TractionException;

/**
 * Reports errors that occur while processing feeds.
 */
@Beta
public class FeedProcessException extends TractionException
{
    private static final long serialVersionUID = 76474482499582711L;

    public FeedProcessException()
    {
        super();
    }
    public FeedProcessException(final String message)
    {
        super(message);
    }
    public FeedProcessException(final Throwable cause)
    {
        super(cause);
    }
    public FeedProcessException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
    /**
     * The flags value is passed through as-is and its meaning is defined by TractionException.
     */
    public FeedProcessException(final String message, final int flags)
    {
        super(message, flags);
    }
    public FeedProcessException(final String message, final Throwable cause, final int flags)
    {
        super(message, cause, flags);
    }
}
