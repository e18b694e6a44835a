/*
 * Signals a failed project deletion. The static fromException turns any throwable into one,
 * reusing an instance already present in the cause chain so callers see the original deletion
 * failure.
 */
package com.bralatix.sdk.admin;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ProjectDeletionException
 extends AdminOperationException
{
    private static final long serialVersionUID = -197225268498774316L;

    public ProjectDeletionException()
    {
        super();
    }

    public ProjectDeletionException(final String msg)
    {
        super(msg);
    }

    public ProjectDeletionException(final Throwable t)
    {
        super(t);
    }

    public ProjectDeletionException
     (final String msg
     ,final Throwable t
     )
    {
        super(msg, t);
    }

    public ProjectDeletionException(String s, int f)
    {
        super(s, f);
    }

    public ProjectDeletionException
     (final String msg
     ,final Throwable t
     ,final int flags
     )
    {
        super(t);
    }

    /**
     * Converts a Throwable to a ProjectDeletionException, using the first
     *  one found in its cause chain if any.
     * @param t The Throwable
     * @return The ProjectDeletionException
     */
    public static final ProjectDeletionException fromException
     (final Throwable t
     )
    {
        // Takes the throwable itself if it already has this type; otherwise it searches the
        // causes. For example, an ExecutionException wrapping a ProjectDeletionException yields
        // the wrapped instance. If no cause matches, the outermost throwable is wrapped, not the
        // root cause, and a null argument fails on getCause.
        if ( t instanceof ProjectDeletionException )
            return (ProjectDeletionException)t;
        else
        {
            final ProjectDeletionException found =
                ExceptionUtils.throwableOfType(t.getCause(), ProjectDeletionException.class);
            return ( found != null ) ? found : new ProjectDeletionException(t);
        }
    }
}
