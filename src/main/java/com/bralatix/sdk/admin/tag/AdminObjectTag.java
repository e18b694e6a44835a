package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Conditional tag that resolves one named admin object, prepares the scope for it and shows its
 * body only when the object approves.
 */
public abstract class AdminObjectTag<T extends AdminObject> extends ConditionalWithResourcesTag {
    public static final String VAR_ADMIN_OBJECT = "current.AdminObject";
    public static final String VAR_ERROR = "admin.object.error";

    /**
     * Subtype setters call this so generic consumers always see the most recently made current
     * object.
     */
    public static final void setCurrentAdminObject(final Scope sc, final AdminObject setting) {
      sc.setVariable(VAR_ADMIN_OBJECT, setting);
    }

    public static final AdminObject getCurrentAdminObject(final Scope sc) {
      return sc.getVariable(VAR_ADMIN_OBJECT, AdminObject.class);
    }

    public final static String ATTR_NAME = "name";

  public AdminObjectTag(final Configuration config) {
    super(config);
  }


	/* 
	 * @see com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag#evalFalseChildren(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	@Override
	public final void evalFalseChildren(final Scope scope, final PrintWriter sink) throws IOException {
	    // The error message is printed after the false children render, so it follows any fallback
	    // body.
	    super.evalFalseChildren(scope, sink);
	    // check to see if we have an error and print out if we did
		final String msg = scope.getVariable(VAR_ERROR, String.class);
		if (msg != null) {
            sink.print("<div class=\"errormsg\">Failed to render this admin object UI: ");
            // The message is HTML-escaped, so the exception text is shown as plain text.
            sink.print(StringEscapeUtils.escapeHtml4(msg));
            sink.print("</div>");
		}
	}

	/**
	 * This one is tricky because we have to use the resource object to resolve the name.
	 * In addition, since this takes the place of a tag body, we have to ensure that the
	 * appropriate scope objects are put into place.
	 * <p>
	 * And finally, we will be reporting errors that occur during the rendering of the
	 * tag, so we print out the error and that's it.
	 */
	@Override
	public final Resource.LoadAttemptResult tryToLoadResource(final Scope scope) {

		/**
         * Find the processor
         */
		ContainerProcessor processor = SettingContainerTag.getCurrentContainerProcessor(scope);
		// Falls back to the setting manager's default processor when no container tag encloses
		// this one.
		if (null == processor) {
			// attempt to get a processor
			processor = scope.getContext().getSettingManager().getProcessor(null);
		}
		if (null == processor) {
			logMissingObjectWarning(scope, ContainerProcessor.class);
			return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new MissingObjectException("No ContainerProcessor."));
		}

        /**
         * Find the object they're asking for
         */
        final String name = getAttributeValue(ATTR_NAME, scope);
        // A blank or whitespace-only name is a setup error, not a missing object.
        if (StringUtils.isBlank(name)) {
            return Resource.LoadErrorType.SETUP.createFailedAttemptResult(
                    new ConfigurationException("No name was specified for a " + getAdminObjectType().getSimpleName() + "."));
        }

		// A missing object is a CONFIRM failure and leaves the error variable untouched, so no
		// error message is shown for it.
		final T adminObject = getAdminObject(scope, processor, name);
		if (adminObject == null) {
			Debug.logInfo(Debug.setup, new NoSuchElementException(name), "No " + getAdminObjectType().getSimpleName() + " could be loaded for the name '" + name + "' from " + processor);
            return Resource.LoadErrorType.CONFIRM.createFailedAttemptResult(new MessageException("Unrecognized admin object name."));
		}

		// clear any previous error
        SimpleProperties.saveString(scope, VAR_ERROR, null);

		// Starts false, so display is vetoed unless modifyScope explicitly returns true.
		boolean show = false;
		try {
            show = modifyScope(scope, processor, adminObject);
		} catch (AuthenticationException e) {
            // authentication fails -- not an error
            Debug.logInfo(Debug.setup, e, "Failed to render UI for " + adminObject);
            return Resource.LoadErrorType.OPEN.createFailedAttemptResult(new MessageException("Can't display " + adminObject));
		} catch (RuntimeException e) {
            // we caught an error -- log it and set it as a variable to be picked up later
            Debug.logError(e, "Failed to render UI for " + adminObject);
            SimpleProperties.saveString(scope, VAR_ERROR, e.toString());
            return Resource.LoadErrorType.OPEN.createFailedAttemptResult(new TractionRuntimeException("Can't display " + adminObject, e));
		}

		// finally, succeed only if the object was approved for display
		if (show) {
            return SUCCESSFUL_RESULT_NO_RESOURCE;
        } else {
            return Resource.LoadErrorType.CONFIRM.createFailedAttemptResult(new MessageException("Vetoed display of " + adminObject));
        }
	}

	/**
     * Looks up an admin object by name. If no adminobject with that name, return null.
     */
	protected abstract T getAdminObject(final Scope scope, final ContainerProcessor processor, final String name);

	/**
     * Allows consumers to modify the scope. Use the passed processor rather than
     * the one stored in the scope (in current.ContainerProcessor) because the container
     * might be embedded within another container and the scope's might not be correct.
     *
     * @return false if the adminObject should not be modifying to show up on the current page (e.g controlled by ACLs or permissions or other factors)
     */
	protected abstract boolean modifyScope(final Scope scope, final ContainerProcessor processor, final T adminObject) throws AuthenticationException;

	/**
	 * We store the type for logging/reporting purposes. For example, we can create error
	 * messages that tell the user what type of adminobject was intended. If the
	 * implementor has to create more than one tag due to specific needs but can share this
	 * class, we want to report the type of the particular admin object.
	 */
	protected abstract Class<? extends T> getAdminObjectType();
}
