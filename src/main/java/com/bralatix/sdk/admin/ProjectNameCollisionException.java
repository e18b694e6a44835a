/*
 * A project creation failure specific to a name collision. Each constructor defers to a
 * ProjectCreationException constructor, and because this is a subclass,
 * ProjectCreationException.fromException returns it unchanged.
 */
package com.bralatix.sdk.admin;

public class ProjectNameCollisionException
    extends ProjectCreationException
{
    private static final long serialVersionUID = 8022711449200428939L;

    public ProjectNameCollisionException()
    {
        super();
    }

    public ProjectNameCollisionException(final String msg)
    {
        super(msg);
    }

    public ProjectNameCollisionException(final Throwable t)
    {
        super(t);
    }

    public ProjectNameCollisionException
     (final String msg
     ,final Throwable t
     )
    {
        super(msg, t);
    }

    public ProjectNameCollisionException
     (final String s
     ,final int f
     )
    {
        super(s, f);
    }

    public ProjectNameCollisionException
     (final String msg
     ,final Throwable t
     ,final int flags
     )
    {
        super(t);
    }
}
