/*
 * Signals that a background cyclic task's thread was interrupted, carrying the task name in its
 * message and reporting HTTP status 500 through getHttpResponseStatusCode.
 */
package core.traction.server.background;

import com.bralatix.sdk.MessageException;

import javax.servlet.http.HttpServletResponse;

public final class InterruptedBackgroundCyclicTaskException
        extends MessageException
{
    private static final long serialVersionUID = 3212864120624778878L;

    public InterruptedBackgroundCyclicTaskException(
        final String    p_thisTaskName)
    {
        // The task name is appended in parentheses; a null name yields the text null there.
        super("This background cyclic task thread was interrupted. (" + p_thisTaskName + ")");
    }

    @Override public final int getHttpResponseStatusCode()
    {
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }
}
