package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;

/**
 * A security tag implementation which tests the ability to perform an action
 * against a {@link com.bralatix.sdk.Project} as specified in the
 * {@value SecurityProject#ATTR_PROJ} attribute.  The permission to test is
 * taken from the {@link PermissionTag} attributes and defaults to
 * {@link Permission#READ}.
 *
 * <h3>{@value #ATTR_PROJ} Attribute</h3>
 * The {@value #ATTR_PROJ} attribute specifies the {@link com.bralatix.sdk.Project}
 * against which the security test will be evaluated, {@code *} for no
 * specific project, or not set to use the current {@link com.bralatix.sdk.Project}
 * bound to the {@link Scope}.
 *
 * @see Project
 * @see Permission
 * @see PermissionTag
 */
public final class SecurityProject extends PermissionTag {
    /**
     * The XML attribute name (<code>{@value}</code>) for the project name
     * which identifies the {@link Project} in which to perform the
     * {@link Permission} test.
     *
     * @see SecurityProject
     */
    public static final String ATTR_PROJ = "proj";


    @Override
    protected final void doSecurityTest(final Scope scope) throws AuthenticationException {
        // The project is resolved before the permission, so resolving it may fail before the
        // permission lookup runs.
        final Project project = getProject(scope);
        final Permission permission = getPermission(scope);

        // ADMINISTER has its own check. Every other permission, including a null one from an
        // unmatched attribute, goes to checkPermissionX.
        if (Permission.ADMINISTER.equals(permission)) {
            scope.getContext().getSecurityManager().checkAdminX(project);
        } else {
            scope.getContext().getSecurityManager().checkPermissionX(project, permission);
        }
    }


    /**
     * Get the {@link Project} in which we should check security. This
     * tag implementation uses one of {@link #ATTR_PROJ}, the current Project
     * bound to the given scope, or, if none exists, the current journal
     * request's Project.
     *
     * @param scope the {@link Scope} on which to work
     * @return the {@link Project}, or {@code null} for {@code *}
     */
    private final Project getProject(final Scope scope) {
        final Context context = scope.getContext();

        // An empty or absent attribute selects the current project; "*" passes null to mean "no
        // specific project".
        final String proj = getAttributeValue(ATTR_PROJ, scope);
        if (proj != null) {
            if ("*".equals(proj)) { return null; }

            // otherwise, must be an uncreated Project
            return scope.getContext().getSdkFactory().createProject(context, proj);
        } else {
            final Project project = scope.getCurrentProject();
            if (project == null) {
                // Assumes a journal request is bound whenever no current project is.
                return scope.getCurrentJournalRequest().getProject();
            } else {
                return project;
            }
        }
    }

    /**
     * Return the {@link Permission} to check.  The implementation is simply the
     * return value of the static {@link PermissionTag#getPermission(Tag, Scope,
     * Permission) PermissionTag.getPermission(this, scope, Permission.READ)}.
     *
     * @param scope the {@link Scope} on which to work
     * @see PermissionTag#getPermission(Tag, Scope, Permission, String, String)
     * @see PermissionTag#ATTR_CHAR
     * @see PermissionTag#ATTR_NAME
     * @return the {@link Permission} to test
     */
    private final Permission getPermission(final Scope scope) {
        // A permission attribute that cannot be matched yields null here, not READ.
        return getPermission(this, scope, Permission.READ);
    }
}
