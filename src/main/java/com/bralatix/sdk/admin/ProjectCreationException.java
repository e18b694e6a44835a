package com.bralatix.sdk.admin;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Admin failure raised while creating a project.
 */
public class ProjectCreationException
 extends AdminOperationException
{
    private static final long serialVersionUID = 7756517061738026978L;

    public ProjectCreationException()
    {
        super();
    }

    public ProjectCreationException(final String msg)
    {
        super(msg);
    }

    public ProjectCreationException(final Throwable t)
    {
        super(t);
    }

    public ProjectCreationException
     (final String msg
     ,final Throwable t
     )
    {
        super(msg, t);
    }

    public ProjectCreationException(String s, int f)
    {
        super(s, f);
    }

    /**
     * Only t is passed to the parent; msg and flags are not used.
     */
    public ProjectCreationException
     (final String msg
     ,final Throwable t
     ,final int flags
     )
    {
        super(t);
    }

    /**
     * Converts a Throwable to a ProjectCreationException, using the first
     *  one found in its cause chain if any.
     * @param t The Throwable
     * @return The ProjectCreationException
     */
    public static final ProjectCreationException fromException
     (final Throwable t
     )
    {
        // Walks the cause chain. If no ProjectCreationException is found, it wraps the
        // outermost throwable, not the root cause.
        if ( t instanceof ProjectCreationException )
            return (ProjectCreationException)t;
        else
        {
            final ProjectCreationException found =
                ExceptionUtils.throwableOfType(t.getCause(), ProjectCreationException.class);
            return ( found != null ) ? found : new ProjectCreationException(t);
        }
    }
}
