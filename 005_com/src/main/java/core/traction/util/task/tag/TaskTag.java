package core.traction.util.task.tag;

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

/**
 * Tag that runs a view request as a task, either synchronously or
 * asynchronously.
 */
public class TaskTag extends BooleanScopeTag {
    
    /** The variable that is set to the error message. **/
    private static final String VAR_ERROR_MESSAGE = "error";
    
    /** The variable that is set to the duration of the execution. **/
    private static final String VAR_DURATION = "duration";

    /** The name of the attribute/property for the view type that should be
     * run. **/
    private static final String ATTR_VIEW_TYPE = "type";
    
    /** The name of the attribute/property for the user agent. **/
    private static final String ATTR_USER_AGENT = "userAgent";
    
    /** The name of the attribute/property for the request parameters. **/
    private static final String ATTR_OTHER_PARAMETERS = "parameters";
    
    /**
     * The asynchronous attribute or property; when it is present and non-blank it overrides
     * synchronous at the same level.
     */
    private static final String ATTR_ASYNCHRONOUS = "asynchronous";
    
    private static final String ATTR_SYNCHRONOUS = "synchronous";
    
    
    
    /**
     * Sets the error message that resulted when trying to execute the task in
     * a local variable.
     * 
     * @param scope Scope the variable will be placed in.
     * @param errorMessage The error message.
     */
    protected static final void setError(Scope scope, String errorMessage) {
        scope.setVariable(VAR_ERROR_MESSAGE, errorMessage);
    }
    
    /**
     * Sets the time it took to run the execution in a local variable.
     * 
     * @param scope Scope the variable will be placed in.
     * @param duration The duration in milliseconds.
     */
    protected static final void setDuration(Scope scope, long duration) {
        scope.setVariable(VAR_DURATION, DurationFormats.getFormattedDuration(duration));
    }
    
    /** {@inheritDoc} **/
    @Override
    public final boolean isTrue(Scope scope) {
        // A null task means an error message is already in scope; the duration is still set so the
        // variable is always defined.
        Taskable task = this.getTaskable(scope);
        if (task == null) {
            // durations and error messages are placed into local variables. 
            // False is returned only if an error has occurred
            TaskTag.setDuration(scope, 0);
            return false;
        }
        
        if (this.shouldRunSynchronously(scope)) {
            // run the task synchronously and return boolean indicating if
            // it succeeded
            return this.runSynchronously(scope, task);
        } else {
            return this.runAsynchronously(scope, task);
        }
    }
    
    /**
     * Determines if the task is to be run synchronously or asynchronously.
     * The 'asynchronous' attribute is checked first, then the 'synchronous'
     * attribute, then the 'asynchronous' and 'synchronous' configuration
     * properties. The first non-blank value found decides the result. If no
     * value for either flag can be found, the default implementation returns
     * false (asynchronous). Subclasses may override this method to apply
     * custom logic for determining a synchronous behavior.
     * 
     * @param scope The binding scope context.
     * @return Returns {@code true} if the task is to be run synchronously,
     *     else {@code false} if the task is to be run asynchronously. If
     *     no value can be found, the default is false.
     */
    protected boolean shouldRunSynchronously(Scope scope) {
        // get the attribute, check for a true/false string
        String async = this.getAttributeValue(ATTR_ASYNCHRONOUS, scope);
        // An attribute decides before any property. A non-blank value that is not read as true
        // counts as synchronous.
        if (StringUtils.isNotBlank(async)) {
            if (NativeTypeConversion.stringToBoolean(async, false)) {
                return false;
            } else {
                return true;
            }
        }
        
        // see if there's a synchronous flag to check
        String sync = this.getAttributeValue(ATTR_SYNCHRONOUS, scope);
        if (StringUtils.isNotBlank(sync)) {
            if (NativeTypeConversion.stringToBoolean(sync, false)) {
                return true;
            } else {
                return false;
            }
        }
        
        // get the property, check for a true/false string
        async = this.getConfiguration().getProperty(ATTR_ASYNCHRONOUS);
        if (StringUtils.isNotBlank(async)) {
            if (NativeTypeConversion.stringToBoolean(async, false)) {
                return false;
            } else {
                return true;
            }
        }
        
        // see if there's a synchronous flag to check
        sync = this.getConfiguration().getProperty(ATTR_SYNCHRONOUS);
        if (StringUtils.isNotBlank(sync)) {
            if (NativeTypeConversion.stringToBoolean(sync, false)) {
                return true;
            } else {
                return false;
            }
        }
        
        // default is asynchronous, or false
        return false;
    }
    
    
    /**
     * Retrieves the taskable using the parameters (attributes or properties) 
     * provided in the scope. If the task creation fails for any reason, null
     * is returned with an error message supplied in the scope.
     * 
     * @param scope The binding scope context.
     * @return Returns the {@link Taskable} that was created, or {@code null}.
     */
    protected Taskable getTaskable(Scope scope) {
        
        // The user is resolved before the view type, and the scope's current user changes even if
        // the view type later proves missing.
        User asUser = this.getUser(scope);
        if (asUser == null) {
            TaskTag.setError(scope, "No user could be determined to run this task (" + this.getName() + ").");
            return null;
        } else {
            // change the user for the scope
            scope.setCurrentUser(asUser);
        }
        
        String viewType = this.getViewType(scope);
        if (viewType == null) {
            TaskTag.setError(scope, "No view type could be determined to run this task (" + this.getName() + ").");
            return null;
        }
        
        ViewBasedTask task = ViewBasedTask.createViewRequestTask(
                viewType, (User_) asUser);
        
        String userAgent = this.getUserAgent(scope);
        // A null agent keeps the task's default.
        if (userAgent != null) {
            task.setUserAgent(userAgent);
        }
        
        String otherParameters = this.getOtherParameters(scope);
        if (otherParameters != null) {
            task.setParameters(otherParameters);
        }
        
        return task;
    }
    
    
    /**
     * Get the user associated with the scope. This implementation retrieves
     * the user from the tag attributes. If a user could not be resolved from
     * the attributes, it is resolved from the configuration information found
     * in the user property namespace. Subclasses may override this method and
     * apply their own logic for resolving.
     * 
     * @return Returns the {@link User} (may return null).
     */
    protected User getUser(Scope scope) {
        // Attributes win; the user-namespace properties are only a fallback.
        User fromAttrs = UserTag.getUserFromAttributes(this, scope);
        if (fromAttrs == null) {
            return UserTag.getUserFromProperties(scope.getContext(),
                    this.getConfiguration().getNamespace("user"));
        } else {
            return fromAttrs;
        }
    }
    
    
    /**
     * Get the view type associated with the scope. This implementation retrieves
     * the type using the information stored in the scope. Subclasses may 
     * override this method and apply their own logic for resolving.
     * 
     * @return Returns the view type, or {@code null}
     */
    protected String getViewType(Scope scope) {
        return this.getAttributeValueOrConfigurationProperty(
                scope, ATTR_VIEW_TYPE, ATTR_VIEW_TYPE, null);
    }
    
    /**
     * Get the user agent name associated with the scope. This implementation 
     * retrieves the agent using the information stored in the scope. 
     * Subclasses may override this method and apply their own logic for 
     * resolving.
     * 
     * @return Returns the user agent name, or {@code null}
     */
    protected String getUserAgent(Scope scope) {
        return this.getAttributeValueOrConfigurationProperty(
                scope, ATTR_USER_AGENT, ATTR_USER_AGENT, null);
    }
    
    /**
     * Get the additional parameters that should be supplied the view when
     * it is rendered. This implementation retrieves
     * the parameters using the information stored in the scope. Subclasses 
     * may override this method and apply their own logic for resolving.
     * 
     * @return Returns the parameters, or {@code null}
     */
    protected String getOtherParameters(Scope scope) {
        return this.getAttributeValueOrConfigurationProperty(
                scope, ATTR_OTHER_PARAMETERS, ATTR_OTHER_PARAMETERS, null);
    }
    
    /**
     * Runs the taskable in a separate thread, waiting for it to complete 
     * before returning. Any exception that occurs in this process is caught
     * and its message is stored in the scope, along with the duration of
     * the execution.
     * 
     * @param scope The binding scope context.
     * @param task The task to be run.
     * @return Returns {@code true} if the task ran without an exception.
     */
    private final boolean runSynchronously(Scope scope, Taskable task) {
        
        // The duration is recorded whether the task succeeds or throws, so a failure still shows
        // how long it took.
        boolean result = false;
        long duration;
        long start = System.currentTimeMillis();
        try {
            // Blocks the caller until the task ends; an exception from it is reported in scope,
            // not rethrown.
            ThreadsUtil.runInSeparateThreadWaitingForCompletion(task);
            result = true;
        } catch (Exception e) {
            // log the error with a stack trace
            Debug.logError(e, "Task execution failed");
            
            // set the error message
            TaskTag.setError(scope, e.getMessage());
            result = false;
        } finally {
            long end = System.currentTimeMillis();
            duration = (end - start);
        }
        TaskTag.setDuration(scope, duration);
        
        return result;
    }
    
    /**
     * Runs the taskable asynchronously, returning before it completes. Any
     * exception that occurs while enqueueing the task is caught and logged.
     * 
     * @param scope The binding scope context.
     * @param task The task to be run.
     * @return Always returns {@code true}.
     */
    private final boolean runAsynchronously(Scope scope, Taskable task) {
        try {
            // Enqueue failures are only logged, so callers cannot tell an accepted task from a
            // rejected one.
            TaskProcessor.nonblocking().enqueue(task);
        } catch (Exception e) {
            // log the error with a stack trace
            Debug.logError(e, "Task enqueue failed");
        }
        return true;
    }
    
}
