package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;
import core.traction.util.task.Taskable;
import core.traction.util.task.ViewBasedTask;

import tsi.util.ThreadUtil;

/**
 * {@linkplain core.traction.util.task.ViewBasedTask Task-runner} SDL tag.  Here is
 * an instructive example.
 *
 * <pre>{@code
 *   <boolean name="login">
 *     <task>
 *       <user><administrator /></user>
 *       <parameters><str>logins=1</str></parameters>
 *       <type>Server Admin</type>
 *       <userAgent>My Scheduled Tasks</userAgent>
 *     </task>
 *   </boolean>
 * }</pre>
 *
 * <code>task/user</code> uses {@link UserTag} and inherits its configuration.
 * The <code>task/type</code> property is the "type" of view to run (e.g., Server Admin).
 * The above example happens to have a value of <code>logins=1</code> for the "parameters"
 * of the GET request, but you will have specify whatever is appropriate.
 */
public class TaskTag extends BooleanScopeTag {

	public TaskTag(Configuration config) {
		super(config);
	}

	/**
	 * Scope variable that holds the failure message when no task can be built or the task throws.
	 */
	private static final String VAR_ERROR_MESSAGE = "error";
	private static final String VAR_DURATION = "duration";

	private static final String ATTR_VIEW_TYPE = "type";
	private static final String ATTR_USER_AGENT = "userAgent";
	private static final String ATTR_OTHER_PARAMETERS = "parameters";

	protected static final void setError(Scope scope, String errorMessage) {
		scope.setVariable(VAR_ERROR_MESSAGE, errorMessage);
	}

	protected static final void setDuration(Scope scope, long duration) {
		scope.setVariable( VAR_DURATION, DateFormats.getFormattedDuration(duration) );
	}

	/**
	 * True only when a task was built and ran without throwing; the duration variable is set
	 * either way.
	 */
	@Override public boolean isTrue(Scope scope) {
		Taskable task = getTaskable(scope);
		if( task==null ) {
			// The duration is zero when no task could be built, so templates always find the
			// variable.
			setDuration(scope, 0);
			return false;
		}
		else {
			long start = System.currentTimeMillis();
			boolean result;
			long duration;
			try {
				// Blocks until the task finishes on its own thread.
				ThreadUtil.runInSeparateThreadWaitingForCompletion(task);
				result = true;
			}
			catch(Exception e) {
				// The stack trace goes to the debug log, and the message is exposed to the
				// template as the error variable.
				e.printStackTrace(Debug.log);
				setError(scope, e.getMessage());
				result = false;
			}
			finally {
				long end = System.currentTimeMillis();
				// Measured in finally, so the duration is also recorded when the task fails.
				duration = end-start;
			}

			setDuration(scope,  duration);
			return result;
		}
	}

	/**
	 * SDL Configuration rules this object.  Attributes or properties are used,
	 * e.g. <code>type</code> for the <code>type</code> parameter,
	 * <code>parameters</code> for the additional parameters.
	 */
	protected Taskable getTaskable(Scope scope) {
		// Returns null after setting the error variable when no user or view type can be found.
		User asUser = getUser(scope);
		if( asUser==null ) {
			setError(scope, "No user could be determined to run this task (" + getName() + ").");
			return null;
		}
		else
			scope.setCurrentUser(asUser);

		String viewType = getViewType(scope);
		if( viewType==null ) {
			setError( scope, "No view type could be determined to run this task (" + getName() + ")." );
			return null;
		}

		// The cast assumes every user here is the engine's own User_ implementation.
		ViewBasedTask task = ViewBasedTask.createViewRequestTask(viewType,  (User_)asUser);
		String userAgent = getUserAgent(scope);
		if( userAgent!=null ) {
			task.setUserAgent(userAgent);
		}

		String otherParameters = getOtherParameters(scope);
		if( otherParameters!=null ) {
			task.setParameters(otherParameters);
		}

		return task;
	}

	protected String getViewType(Scope scope) {
		return getAttributeOrTagProperty(scope, ATTR_VIEW_TYPE);
	}

	protected String getUserAgent(Scope scope) {
		return getAttributeOrTagProperty(scope, ATTR_USER_AGENT);
	}

	protected String getOtherParameters(Scope scope) {
		return getAttributeOrTagProperty(scope, ATTR_OTHER_PARAMETERS);
	}

	/**
	 * Returns the attribute value, or else the tag's configured property of the same name.
	 */
	public final String getAttributeOrTagProperty(Scope scope, String attrNameOrPropName) {
		// A tag attribute takes precedence over the configured property of the same name.
		String attr = getAttributeValue(attrNameOrPropName, scope, null);
		if( attr!=null ) {
			return attr;
		}
		else {
			return getConfiguration().getProperty(attrNameOrPropName);
		}
	}

	protected User getUser(Scope scope) {
		// Attributes win; the "user" subspace of the configuration is the fallback.
		User fromAttrs = UserTag.getUserFromAttributes(this, scope);
		if( fromAttrs==null ) {
			return UserTag.getUserFromProperties(getConfiguration().getSubSpace("user"));
		}
		else {
			return fromAttrs;
		}
	}
}
