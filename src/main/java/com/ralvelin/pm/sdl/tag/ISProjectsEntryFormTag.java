package com.ralvelin.pm.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;

import tsi.sdk.data.FormSdlUtil;

/**
 * Changes the current project of the scope to the form's target project:
 * the project of the edit target if there is one, otherwise the ISProjects
 * project, after checking edit or author permission.
 * 
 * The tag does not override the scope if certain errors occur.
 */
public abstract class ISProjectsEntryFormTag extends BooleanScopeTag {

    public ISProjectsEntryFormTag(Configuration configuration) {
        super(configuration);
    }
    
    /**
     * An extension after we are finished setting the appropriate scope
     * project. Subclasses can extend behavior this way.
     * 
     * @param scope the scope to evaluate
     * @param targetProject the determined target project, either the child
     *   IS Projects Entry target or the nominal project.
     */
    protected abstract void onProjectIdentified(Scope scope, Project targetProject);

    /**
     * Returns false without touching the scope when no target project could be determined, so the
     * tag body is skipped and the current project stays as it was.
     */
    @Override
    public final boolean isTrue(Scope scope) {
        
        // try to configure the cmd to reflect the child project IF the user
        // has access to the parent ISProject form, otherwise pretend nothing happened.
        Project targetProject = getTargetProject(scope);
        if (targetProject == null) {
            return false;
        }
        
        // ask subclasses if they want to modify or cache this value
        onProjectIdentified(scope, targetProject);
        
        // Set only after the subclass hook succeeded; if the hook throws, the scope keeps its
        // previous project.
        scope.setCurrentProject(targetProject);
        return true;
    }
    
    /**
     * Determines if this tag targets a child project or should continue with the IS 
     * Projects nominal project as the current project. For edit tags it will also 
     * check permissions on the target. If authorization or some other error occurs
     * then the current project is not changed and this returns null. Problems with 
     * authorization are handled by {@link #handleAuthException(Scope, AuthenticationException)}.
     * 
     * @param scope the tag scope to process (never null)
     * @return the target project or null if there was some problem. In this case
     *   the caller should not adjust the current project.
     */
    private final Project getTargetProject(Scope scope) {
        Context context = scope.getContext();

        try {
            
            // A present edit target always wins over the ISProjects default, even when the user
            // may only author there.
            TractionId editId = FormSdlUtil.getEditTargetId(this, scope);
            if (editId != null) {
                // Unlike the form, a denied edit target does not fall back to ISProjects; it goes
                // to handleAuthException and yields null.
                context.getSecurityManager().checkEditX(editId);
                return editId.getProject();
            } else {
                Project child = context.getSdkFactory().createProjectX("ISProjects");
                context.getSecurityManager().checkAuthorX(child);
                return child;
            }
            
        } catch (AuthenticationException ae) {
            handleAuthException(scope, ae);
            // Null tells isTrue to leave the current project unchanged; with "login" the bail has
            // already been attempted.
            return null;
        }
    }
    
    /**
     * Deals with an authentication exception when checking author and/or editor
     * permissions on a child project based on our configuration. This can eventually
     * bail to the login page (based on the configuration {@code denied} attribute,
     * or throw a MessageException or add the message as an error variable.
     * 
     * @param scope the relevant tag scope (never null)
     * @param ae the relevant exception (never null)
     * @throws MessageException if configured to do so.
     */
    private final void handleAuthException(Scope scope, AuthenticationException ae)
            throws MessageException {
        // Unknown or missing "denied" values behave like "ignore", since only "login" and "error"
        // are matched.
        String behavior = getAttributeValue("denied", scope, "ignore");
        if (behavior.equals("login")) {
            try {
                ae.bail(scope.getContext());
            } catch (IOException ioe) {
                // If bailing fails the tag only logs it and continues as if the user were denied
                // with no further action.
                Debug.logWarning(Debug.sdltag, ioe, "Unable to bail via " + ae);
            }
       } else if (behavior.equals("error")) {
           throw new MessageException(
                   "Failed to load this form: " + ae.getMessage());
       } else { // ignore
           // The message is exposed to the page as errorMessage so the template can show it while
           // the tag evaluates false.
           scope.setVariable("errorMessage", "Failed to load this form: " + ae.getMessage());
       }
    }

}
