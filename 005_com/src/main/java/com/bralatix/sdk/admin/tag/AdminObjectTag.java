package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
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

import org.apache.commons.lang3.StringUtils;

/**
 * An sdl-tag based wrapper around the code that is invoked by an AdminObject.
 */
public abstract class AdminObjectTag<T extends AdminObject> extends ConditionalWithResourcesTag {

    /**
     * Sets the Setting variable to reference when setting the namespace.
     */
    public static final String VAR_ADMIN_OBJECT = "current.AdminObject";

    /**
     * Variable holding the error recorded by a failed rendering.
     */
    public static final String VAR_ERROR = "admin.object.error";

    /**
     * Sets the name of the object whose namespace is being inquired about.
     */
    public static final String ATTR_NAME = "name";

    /**
     * @param scope -- current Scope
     * @param cc -- the AdminObject whose code is executed by this tag
     */
    public static final void setCurrentAdminObject(Scope scope, AdminObject cc) {

        // Both the control and the collection setters call this, so the variable always holds the
        // most recently entered object.
        scope.setVariable(VAR_ADMIN_OBJECT, cc);
    }

    /**
     * @param scope -- current Scope
     * @return the AdminObject in scope or null
     * @see #setCurrentAdminObject(Scope, AdminObject)
     */
    public static final AdminObject getCurrentAdminObject(Scope scope) {

        // This returns null when the variable is absent or has the wrong type.
        return scope.getVariable(VAR_ADMIN_OBJECT, AdminObject.class);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.lang.ConditionalTag#evalFalseChildren(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    @Override
    public final void evalFalseChildren(Scope scope, PrintWriter out)
                                throws IOException {

        // The false children are rendered before the error message, so any error text follows
        // their output.
        super.evalFalseChildren(scope, out);

        // Show any error recorded while loading the admin object.
        String error = scope.getVariable(VAR_ERROR, String.class);
        // The error text is printed without HTML escaping.
        if (error != null) {
            out.print("<div class=\"errormsg\">Failed to render this admin object UI: ");
            out.print(error);
            out.print("</div>");
        }
    }

    /* (non-Javadoc)
     * @see Resource#tryToLoadResource(Scope)
     */
    @Override
    public final Resource.LoadAttemptResult tryToLoadResource(Scope scope) {

        // The container processor is resolved the same way as in the namespace tag, with the
        // default processor used as the fallback.
        ContainerProcessor csm = SettingContainerTag.getCurrentContainerProcessor(scope);
        if (csm == null) {
            csm = scope.getContext().getSettingManager().getProcessor(null);
        }

        // A missing processor is reported as a SETUP error.
        if (csm == null) {
            logMissingObjectWarning(scope, ContainerProcessor.class);
            return Resource.LoadErrorType.SETUP.createFailedAttemptResult(new MissingObjectException("No ContainerProcessor."));
        }

        // A name that is empty or only whitespace is also reported as a SETUP error.
        String name = getAttributeValue(ATTR_NAME, scope);
        if (StringUtils.isBlank(name)) {
            return Resource.LoadErrorType.SETUP.createFailedAttemptResult(
                    new ConfigurationException("No name was specified for a " + getAdminObjectType().getSimpleName() + '.'));
        }

        // An unknown name is logged at info level and reported as a CONFIRM error, not as a setup
        // failure.
        T sc = getAdminObject(scope, csm, name);
        if (sc == null) {
            Debug.logInfo(Debug.setup,
                            new NoSuchElementException(name),
                            "No " + getAdminObjectType().getSimpleName() + " could be loaded for the name '" + name + "' from " + csm);

            return Resource.LoadErrorType.CONFIRM.createFailedAttemptResult(new MessageException("Unrecognized admin object name."));
        }

        // Remove any error message in scope that may have been recorded for a prior failed rendering.
        SimpleProperties.saveString(scope, VAR_ERROR, null);

        // The stale error is cleared before this point, so an error from an earlier render is not
        // shown again.
        boolean can;
        // An AuthenticationException is not recorded in VAR_ERROR, so a denied user sees no error
        // text.
        try {
            can = this.modifyScope(scope, csm, sc);
        } catch (AuthenticationException ae) {
            Debug.logInfo(Debug.setup, ae, "Failed to render UI for " + sc);

            return Resource.LoadErrorType.OPEN.createFailedAttemptResult(new MessageException("Can't display " + sc));
        } catch (RuntimeException rte) {
            // Log the failure and record it in scope so that it can be shown by the false branch.
            Debug.logError(rte, "Failed to render UI for " + sc);

            // A runtime failure is recorded in scope so that evalFalseChildren can show it to the
            // user.
            SimpleProperties.saveString(scope, VAR_ERROR, rte.toString());
            return Resource.LoadErrorType.OPEN.createFailedAttemptResult(new TractionRuntimeException("Can't display " + sc,
                                                                                                     rte));
        }

        // A false result means the object vetoed the display, which is reported as CONFIRM and not
        // as an error.
        return can ? SUCCESSFUL_RESULT_NO_RESOURCE : Resource.LoadErrorType.CONFIRM.createFailedAttemptResult(new MessageException("Vetoed display of " + sc));
    }

    /**
     * @param scope -- the Scope being operated within
     * @param csm -- the relevant ContainerProcessor
     * @param name -- the name of the object to look for
     * @return the admin object or null
     */
    protected abstract T getAdminObject(Scope scope, ContainerProcessor csm, String name);

    /**
     * @param scope -- scope to modify
     * @param csm -- the relevant ContainerProcessor
     * @param sc -- the admin object
     * @return whether to continue execution (presumably as authorized)
     * @throws AuthenticationException if this caller is denied access to that control
     */
    protected abstract boolean modifyScope(Scope scope, ContainerProcessor csm, T sc) throws AuthenticationException;

    /**
     * @return the type of AdminObject being invoked.
     */
    protected abstract Class<? extends T> getAdminObjectType();
}
