/*
 * Keeps three timestamps of one asynchronous principal cache fill, all fixed at construction, and
 * subclasses cannot override the final getters.
 */
package core.traction.event;

import java.util.Date;
import java.util.Objects;

public abstract class AsyncPrincipalCacheFillOperation
{
    private final Date requestedFreshness;
    private final Date started;
    private final Date finished;


    /**
     * A null argument throws NullPointerException with that argument's label as its message, and
     * all three checks run before any field is set.
     */
    public AsyncPrincipalCacheFillOperation(Date requestedFreshness, Date started, Date finished)
    {
        Objects.requireNonNull(requestedFreshness, "requested freshness");
        Objects.requireNonNull(started, "started");
        Objects.requireNonNull(finished, "finished");
        this.requestedFreshness = requestedFreshness;
        this.started = started;
        this.finished = finished;
    }


    public final Date getRequestedFreshness()
    {
        return requestedFreshness;
    }


    /**
     * Like the other two getters, this returns the Date instance passed to the constructor, not a
     * copy.
     */
    public final Date getTimeStarted()
    {
        return started;
    }


    public final Date getTimeFinished()
    {
        return finished;
    }

}
