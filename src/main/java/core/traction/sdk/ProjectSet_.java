package core.traction.sdk;

import com.bralatix.sdk.AbstractProjectSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.security.CommentPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import tsi.admin.ServerAdmin;
import tsi.cache.FastProjectSort;
import tsi.sdk.TractionSecurityManager_;

/**
 * Project set implementation backed by the
 * requesting user's {@link TractionSecurityManager_}
 */
public final class ProjectSet_ extends AbstractProjectSet {
    //----------------------------------------------------------------------------------------------------------------
    //Population
    /**
     * Creates a new instance using the input {@link TractionSecurityManager_}
     * @param security the {@link TractionSecurityManager_}
     * @return the new instance
     */
    public final static ProjectSet_ createInstance(TractionSecurityManager_ security) {
        return new ProjectSet_(security);
    }    
    private final TractionSecurityManager_ security;

    /**
     * Class constructor from the requesting user's {@link TractionSecurityManager_}
     * @param security requesting user's {@link TractionSecurityManager_}
     */
    private ProjectSet_(TractionSecurityManager_ security) {
        this.security = security;
    }

    /**
     * Requesting {@link User_} by default.
     * @return the requesting {@link User_}
     */
    private final User_ user() {
        return (User_) security.getUser();
    }

    //----------------------------------------------------------------------------------------------------------------
    //Queries
    /**
     * {@inheritDoc}
     * This implementation uses the value of {@link ServerAdmin#SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN}
     * @see ServerAdmin#SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN
     */
    @Override
    public final Project[] getProjects(ActiveStatusFilter activeStatusFilter) {
        // Both the caller's server admin rights and the global override flag are required to
        // bypass per-project access filtering.
        if (security.checkServerAdminQ() && ServerAdmin.SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN) {
            List<? extends Project_> projs = Engine.atoms.getProjects(activeStatusFilter);
            // The server admin path still applies the same default sort as the permission path.
            return defaultSort(projs.toArray(new Project[projs.size()]));
        } else {
            // This resolves to the two-argument overload, which handles the ADMINISTER override
            // itself.
            return getProjects(Permission.ACCESS, activeStatusFilter);
        }
    }

    /**
     * Returns the member-only projects
     * @return an array of projects for which the current user
     * is a member
     */
    @Override
    public final Project[] getMember() {
        User_ user = security.user();
        if (user.isBuiltInAccount()) {
            // Built-in accounts get an empty array without scanning any project.
            return new Project[0]; //Built-in accounts are not members of any project
        } else {
            // The return value is discarded; only the call's effect, if any, is relied on before
            // membership is tested.
            user.getPrincipalImpl();
            // Only active projects are scanned, so membership of inactive projects is never
            // reported.
            return Engine.atoms.getProjects(ActiveStatusFilter.ACTIVE).
                                                               stream().
                                                               filter(proj -> proj.hasMember(security)).
                                                               toArray(Project[]::new);
        }
    }

    /**
     * Same as calling {@link #getProjects(Permission, ActiveStatusFilter)} with
     * {@link Permission#ADMINISTER} and {@link ActiveStatusFilter#EITHER}, unless server
     * admins override project admins, in which case all projects are returned.
     * @return a new array containing all the projects that the user administers
     */
    @Override
    public final Project[] getAdminister() {
        if (security.checkServerAdminQ() && ServerAdmin.SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN) {
            // getAllProjects spans every project regardless of whether it is active.
            return getAllProjects();
        } else {
            return getProjects(Permission.ADMINISTER, ActiveStatusFilter.EITHER);
        }
    }

    /**
     * {@inheritDoc}
     * <p>This implementation uses the value of {@link ServerAdmin#SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN}
     * for the {@link Permission#ADMINISTER} permission.
     * <p>
     * @see AbstractProjectSet#getProjects(Permission, ActiveStatusFilter)
     * @see ServerAdmin
     * @see Permission
     * @see ServerAdmin#SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN
     */
    @Override
    public final Project[] getProjects(Permission  op,
                                       ActiveStatusFilter activeStatusFilter) {
        if (Permission.ADMINISTER.equals(op) &&
                security.checkServerAdminQ() &&
                ServerAdmin.SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN) {
            // This recursion ends because the one-argument overload only calls back with
            // Permission.ACCESS, never ADMINISTER.
            return getProjects(activeStatusFilter); //No default sort: specialized override
        } else {
            // defaultSort also turns a null result into an empty array.
            return (defaultSort(getPermissions().getProjects(op, activeStatusFilter).toArray(new Project[0])));
        }
    }

    /**
     * Returns a list of commentable projects
     * @param dest the destination project
     * @return an array of project for which the current user can add comments
     */
    @Override
    public final Project[] getPostComment(Project dest) {
        List<Project> projs = new ArrayList<Project>();
        // The list is filled in place by CommentPermission; dest may be null because the call
        // passes it on unchecked.
        CommentPermission.checkForProjectQ(security, dest, null, false, projs);
        return projs.toArray(new Project[projs.size()]);
    }
    
    /**
     * Returns a new array containing the projects that the
     * user can access, that pass the user's digest filter and
     * that are marked to be included in the digest.
     * @return an array containing the digest projects
     */
    @Override
    public final Project[] getDigest() {
        return toArray(getIncludeInDigest_());
    }

    /**
     * Returns a new array containing the active projects for which
     * the user has the manage names permissions
     * @return a new array containing the active projects for which
     * the user has the manage names permissions
     */
    @Override
    public final Project[] getManageNames() {
        return getActiveProjects(TractionSecurityManager_.manageNamesPermissions());
    }

    /**
     * Returns an array of favorite projects
     * @return an array of favorite projects
     */
    @Override
    public final Project[] getFavorites() {
        // Build a list of the user's favorite projects, omitting
        // any that are not valid or not accessible to the user
        ArrayList<Project> ret = new ArrayList<Project>();
        // Get the favorite project ids
        Set<Integer> favorites = user().getUserDataInterpreter().getFavoriteProjectIds();
        // Loop over the favorite ids
        Iterator<Integer> i = favorites.iterator();
        while(i.hasNext()) {
            // Unknown ids are assumed to come back as an invalid project rather than null; isValid
            // filters them out.
            Project p = Engine.atoms.getProject(i.next());
            // Favorites that have become inaccessible are skipped silently, without pruning the
            // stored set.
            if(p.isValid() && security.checkAccessQ(p)) ret.add(p);
        }
        // Return the list as an array
        return ret.toArray(new Project[ret.size()]);
    }

    /**
     * Return the active projects with the add attachments permission
     * that the user can access.
     * @return Array of projects
     */
    @Override
    public final Project[] getAddAttachments() {
        ArrayList<Project> ret = new ArrayList<Project>();
        // Access is rechecked on top of the ADD_ATTACHMENTS permission, so both must hold.
        for (Project p : getActiveProjects(Permission.ADD_ATTACHMENTS)) {
            if (security.checkAccessQ(p))
                ret.add(p);
        }
        return ret.toArray(new Project[ret.size()]);
    }

    /**
     * Returns a list of commentable projects
     * @param dest the destination project
     * @return a ProjectIterator of project for which the current user can add comments
     */
    @Override
    public final ProjectIterator getCanPostComment(Project dest) {
        List<Project> projs = new ArrayList<Project>();
        CommentPermission.checkForProjectQ(security, dest, null, false, projs);
        return toIterator(projs);
    }

    /**
     * {@inheritDoc}
     * @return the value returned by {@link #getDefaultProjectForComments(Project, Permission)}
     * with {@link Permission#COMMENT}.
     */
    @Override
    public final Project getDefaultProjectForComments(Project dest) {
        // Fixes the required permission to COMMENT for the Permission-taking overload.
        return getDefaultProjectForComments(dest, Permission.COMMENT);
    }

    
    /**
     * Returns the projects that the user can access, that pass the
     * user's digest filter and that are marked to be included in the digest.
     * @return an iterator equivalent to the the returned by 
     * {@link #getDigest()}
     */
    @Override
    public final ProjectIterator getIncludeInDigest() {
        return toIterator(getIncludeInDigest_());
    }
    
    //----------------------------------------------------------------------------------------------------------------
    //Implementation customization
    @Override
    protected final Permissions getPermissions() {
        return security.getPermissions();
    }

    @Override
    protected final UnifiedSearchSource<Project> searchSource() {
        return ServerConfiguration.getInstance().getSearchFactory().getProjectsSearchSource();
    }

    @Override
    protected final Project[] defaultSort(Project[] projects) {
        // Callers always get an array, never null; the input array itself is sorted in place and
        // returned.
        if (projects == null) return new Project[0];
        FastProjectSort.sort(projects);
        return projects;
    }

    /**
     * Returns the default project for comments in the input
     * destination project if the default is defined and
     * the current user is allowed to access it.
     * Returns the invalid project if the destination
     * project is not valid, no default comment project is defined, or
     * it is not active or it is not suitable for the input
     * {@link Permission}.
     * @param dest destination project
     * @param require the {@link Permission}
     * the default comment project must accept
     * @return the default project for comments in the
     * input destination project
     */
    public final Project getDefaultProjectForComments(Project dest, Permission require) {
        Project ret;
        Project_ mod;
        Project_ pdest = (Project_) dest;
        // A null or invalid destination falls back to the invalid project, so the checks below
        // reject it.
        if (pdest != null && pdest.isValid()) {
                 // The default comment project comes from the destination project's own data.
                 mod = pdest.getProjectDataInterpreter().getDefaultProjectForComments();
        } else mod = Engine.atoms.getInvalidProject();
// If a default comment project has been specified and
// the current user has the required permission on it, return that project,
// otherwise return invalid project
        if (mod.isValid() &&
            mod.isActive() &&
            security.checkPermissionQ(mod, require)) {
            // Returned only when the project is valid, active and permits the required operation
            // for the current user.
            ret = mod;
        } else {
            // Failure yields the invalid project, never null.
            ret = Engine.atoms.getInvalidProject();
        }
        return ret;
    }
//----------------------------------------------------------------------------------------------------------------
// -- private
    private final List<Project> getIncludeInDigest_() {        
        // The access list is filtered by the user's digest predicate first, then by the project's
        // own digest flag; both must pass.
        return Arrays.asList(getAccess()).
                     stream().
                     filter(user().getUserDataInterpreter().inludeInDigestPredicate()).
                     filter(proj -> ((Project_) proj).getProjectDataInterpreter().isInDigest()).
                     collect(Collectors.toList());
    }
}
