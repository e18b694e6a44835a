package core.traction.util.task.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.tag.UserTag;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.journal.atom.User_;
import core.traction.util.task.TaskProcessor;
import core.traction.util.task.Taskable;
import core.traction.util.task.ViewBasedTask;

import org.apache.commons.lang3.StringUtils;

public class TaskTag extends BooleanScopeTag {
    // variables exposed by this tag
    private static final String VAR_ERROR_MESSAGE = "error";
    private static final String VAR_DURATION = "duration";
    // attributes potentially supplied by user
    private static final String ATTR_VIEW_TYPE = "type";
    private static final String ATTR_USER_AGENT = "userAgent";
    private static final String ATTR_OTHER_PARAMETERS = "parameters";
    private static final String ATTR_ASYNCHRONOUS = "asynchronous";
    private static final String ATTR_SYNCHRONOUS = "synchronous";

    protected final static void setError(Scope scope, final String errorMessage) {
        scope.setVariable(VAR_ERROR_MESSAGE, errorMessage);
    }

    protected final static void setDuration(Scope scope, long durationInMilliseconds) {
        scope.setVariable(VAR_DURATION, DurationFormats.getFormattedDuration(durationInMilliseconds));
    }

    public TaskTag(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        // When no task can be built, duration is set to zero and the tag is false; the error
        // variable has already been set by getTaskable.
        Taskable task = getTaskable(scope);
        if (task == null) {
            setDuration(scope, 0L);
            return false;
        }

        // Only the synchronous path can return false after a task exists; the asynchronous path
        // always reports success.
        return shouldRunSynchronously(scope)
                ? runSynchronously(scope, task)
                : runAsynchronously(scope, task);
    }

    /**
     * allows configuration or attribute overrides to run a task synchronously instead of asynchronously
     */
    protected boolean shouldRunSynchronously(Scope scope) {
        // Precedence is: asynchronous attribute, synchronous attribute, asynchronous property,
        // synchronous property, then asynchronous by default. The first non-blank value decides,
        // so asynchronous="false" forces synchronous even if synchronous="false" is also given. A
        // blank or unparsable value is skipped, or read as false.
        String async = getAttributeValue(ATTR_ASYNCHRONOUS, scope);
        if (StringUtils.isNotBlank(async)) {
            return NativeTypeConversion.stringToBoolean(async, false)
                    ? false
                    : true;
        }

        String sync = getAttributeValue(ATTR_SYNCHRONOUS, scope);
        if (StringUtils.isNotBlank(sync)) {
            return NativeTypeConversion.stringToBoolean(sync, false)
                    ? true
                    : false;
        }

        async = getConfiguration().getProperty(ATTR_ASYNCHRONOUS);
        if (StringUtils.isNotBlank(async)) {
            return NativeTypeConversion.stringToBoolean(async, false)
                    ? false
                    : true;
        }

        sync = getConfiguration().getProperty(ATTR_SYNCHRONOUS);
        if (StringUtils.isNotBlank(sync)) {
            return NativeTypeConversion.stringToBoolean(sync, false)
                    ? true
                    : false;
        }

        return false;
    }

    protected Taskable getTaskable(Scope scope) {
        // First, determine user as whom the request is being made
        // to do so, extract that user from the tag attributes (if possible)
        // and fall back on the configuration otherwise
        User asUser = getUser(scope);
        if (asUser == null) {
            setError(scope, "No user could be determined to run this task (" + getName() + ").");
            return null;
        }

        // remember the user in the scope (as if it was set for our view)
        scope.setCurrentUser(asUser);

        // Next, infer view type, user agent, and other parameters from the attributes
        // or the configuration
        String viewType = getViewType(scope);
        if (viewType == null) {
            setError(scope, "No view type could be determined to run this task (" + getName() + ").");
            return null;
        }

        // create the view request task
        ViewBasedTask task = ViewBasedTask.createViewRequestTask(viewType, (User_) asUser);

        // optionally set the user agent
        String userAgent = getUserAgent(scope);
        if (userAgent != null) {
            task.setUserAgent(userAgent);
        }

        // optionally set the other parameters supplied
        String otherParameters = getOtherParameters(scope);
        if (otherParameters != null) {
            task.setParameters(otherParameters);
        }

        return task;
    }

    /**
     * return the user as whom the task will run; Try to extract from the sub-tag
     * attributes, but fall back to the configuration if necessary.
     */
    protected User getUser(Scope scope) {
        // Try to get the user using the sub-tag attributes
        User fromAttrs = UserTag.getUserFromAttributes(this, scope);
        // Attributes win over the configuration; the "user" namespace of the configuration is
        // consulted only when the attributes give no user.
        if (fromAttrs == null) {
            // Fall back on the configuration
            return UserTag.getUserFromProperties(scope.getContext(), getConfiguration().getNamespace("user"));
        }

        return fromAttrs;
    }

    /**
     * return the view type to invoke, typically as set by the configuration. Can be
     * overridden by the `type` attribute.
     */
    protected String getViewType(Scope scope) {
        return getAttributeValueOrConfigurationProperty(scope, ATTR_VIEW_TYPE, "type", null);
    }

    /**
     * return the user agent to simulate, typically as set by the configuration. Can
     * be overridden by the
     * `userAgent` attribute.
     */
    protected String getUserAgent(Scope scope) {
        return getAttributeValueOrConfigurationProperty(scope, ATTR_USER_AGENT, "userAgent", null);
    }

    /**
     * return other parameters to pass to the task, typically as set by the
     * configuration. Can be overridden by the
     * `parameters` attribute.
     */
    protected String getOtherParameters(Scope scope) {
        return getAttributeValueOrConfigurationProperty(scope, ATTR_OTHER_PARAMETERS, "parameters", null);
    }

    private final boolean runSynchronously(Scope scope, Taskable task) {
        boolean result = true;
        long duration;

        // Measured with wall-clock time around the blocking run, so duration includes thread
        // start-up, and is recorded in the finally block even when the task throws.
        long start = System.currentTimeMillis();
        try {
            // run in separate thread and wait for the task to finish.
            ThreadsUtil.runInSeparateThreadWaitingForCompletion(task);
        } catch (Exception e) {
            Debug.logError(e, "Task execution failed");
            // The exception message may be null, in which case the error variable is set to null.
            setError(scope, e.getMessage());
            result = false;
        } finally {
            long end = System.currentTimeMillis();
            duration = end - start;
        }

        setDuration(scope, duration);

        return result;
    }

    private final boolean runAsynchronously(Scope scope, Taskable task) {
        try {
            // Enqueue failures are only logged; the caller still gets true and no error variable
            // is set.
            TaskProcessor.nonblocking().enqueue(task);
        } catch (Exception e) {
            Debug.logError(e, "Task enqueue failed");
        }

        return true; // always return success (this just enqueues)
    }
}
