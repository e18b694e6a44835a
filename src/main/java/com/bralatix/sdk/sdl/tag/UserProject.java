package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.ProjectTag;

/**
 * Expose the profile project, current live blog, etc. Like {@link ArsProject},
 * this doesn't allow you to get an arbitrary project. It only exposes special
 * projects owned by the specified user.
 * <p>
 * <b>TAG </b>: <tt>user:project</tt>
 * <p>
 * The following attributes are supported:
 * <table border="1">
 * <tr>
 * <td><b>attribute </b></td>
 * <td><b>meaning </b></td>
 * <td><b>valid values </b></td>
 * </tr>
 * <tr>
 * <td>{@value #ATTR_TYPE}</td>
 * <td>the specific project to expose</td>
 * <td><table border="1">
 * <tr>
 * <td><b>value</b></td>
 * <td><b>description</b></td>
 * </tr>
 * <tr>
 * <td>{@value #TYPE_LIVEBLOG}
 * </td>
 * <td>the user's live blog</td>
 * </tr>
 * <tr>
 * <td>{@value #TYPE_PROFILE}</td>
 * <td>the user's profile</td>
 * </tr>
 * <tr>
 * <td>{@value #TYPE_STATUS}</td>
 * <td>the user's status</td>
 * </tr>
 * </table>
 * </td>
 * </tr>
 * </table>
 */
public class UserProject extends ProjectTag {
    public UserProject(Configuration config) {
        super(config);
    }

    /**
     * Get the current live blog.
     */
    public static final String TYPE_LIVEBLOG = "liveblog";
    /**
     * Get the current status.
     */
    public static final String TYPE_STATUS = "status";
    /**
     * Get the current profile, as a Project.
     */
    public static final String TYPE_PROFILE = "profile";
    /**
     * The personal project type.
     */
    public static final String TYPE_PERSONAL = "personal";
    /**
     * The profile type.
     */
    public static final String ATTR_TYPE = "type";

    /*
     * (non-Javadoc)
     * 
     * @see com.bralatix.sdk.tag.ProjectTag#getProject(com.bralatix
     * .sdk.sdl.Scope)
     */
    @Override
    protected Project getProject(Scope scope) {
        // Invalid projects are reported as null, so the tag treats them as absent.
        final Project proj = getUserProject(scope);
        if (proj != null && proj.isValid())
            return proj;

        return null;
    }

    /**
     * Get the profile project.
     * 
     * @param scope
     *            The scope to use.
     * 
     * @return The project.
     */
    private final Project getUserProject(Scope scope) {
        final User currentUser = scope.getCurrentUser();
        // Defaults to an empty string, so a missing type matches nothing and gives null.
        final String type = getAttributeValue(ATTR_TYPE, scope, "");

        // TYPE_PERSONAL is declared but has no branch, so "personal" gives null as well.
        if (TYPE_PROFILE.equals(type)) {
            // No null check on the current user before these lookups.
            return currentUser.getProfileProject(scope.getContext());
        } else if (TYPE_LIVEBLOG.equals(type)) {
            return currentUser.getLiveblogProject(scope.getContext());
        } else if (TYPE_STATUS.equals(type)) {
            return currentUser.getStatusProject(scope.getContext());
        }

        return null;
    }
}
