package tsi.auth.pluggable;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SimpleUserDirectoryComponent;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import tsi.admin.ServerAdmin;
import tsi.cache.PermissionsCache;
import tsi.cache.PermissionsProvider;
import tsi.sdk.props.AclEntryProperty;

/**
 * Caching wrapper around a PermissionsManager that it delegates to.
 * 
 * This is an "effective permissions" engine that returns the effective
 * (computed) permissions for a user in some project AND for the server, as
 * bit masks held by a PermissionsCache:
 * 
 *      boolean hasPermission = (PERMS[userid, projid] & PERMISSION_FLAG) != 0L
 * 
 * The cache computes its entries through the PermissionsProvider methods of
 * this class, which ask the underlying manager.
 */
public final class CachingPermissionsManager extends SimpleUserDirectoryComponent implements PermissionsManager, PermissionsProvider {

    /**
     * All uncached answers, both from the provider methods and for principals without a valid
     * user, come from this manager.
     */
    private final PermissionsManager defer;
    
    private final PermissionsCache cache;
    
    /**
     * Maps each short project id to its project, keeping order and length; an empty array gives an
     * empty array.
     */
    public static final Project[] projids2projects(short[] projids) {
        Project[] ret = new Project[projids.length];
        for (int i = 0; i < projids.length; ++i)
            ret[i] = Engine.atoms.getProject(projids[i]);
        return ret;
    }

    
    /**
     * Maps user ids to principals in the same order; an empty array gives an empty list.
     */
    public static final List<? extends Principal> userids2principals(int[] userIds) {
        return Arrays.stream(userIds)
                     .mapToObj(Engine.atoms::getUser)
                     .map(User_::getPrincipalImpl)
                     .collect(Collectors.toList());
    }


    

    /**
     * Permissions view of one user that reads only the shared cache, so each check is one mask
     * lookup and a bitwise AND.
     */
    private final class CachingPermissions implements Permissions {
        // the user for which the CACHED permissions will be delivered.
        
        private final int userId;
        
        /**
         * The id is kept instead of the User, so the view always reads the cache's current entries
         * for that user.
         */
        public CachingPermissions(int userid) {
            userId = userid;
        }
    
        /**
         * check if we have a permission IN THIS PROJECT
         */
        @Override
        public final boolean hasPermission(Project project, Permission perm) {
            // A null project means the server-wide check, not a check in no project.
            if (project == null)
                return hasPermission(perm);
            
            long mask = AclEntryProperty.perm2mask(perm);
            // Project ids are narrowed to short to match the cache's keys.
            long effective = cache.getProjectPermissions(userId, (short) project.getId());
            return (effective & mask) != 0L;    // is the mask bit set?
        }
    
        @Override
        public final boolean hasAnyPermission(Project project, Set<Permission> perms) {
            if (project == null)
                return hasAnyPermission(perms);
            
            // True if the effective mask shares any bit with the set's mask, so one permission is
            // enough.
            long mask = AclEntryProperty.perms2mask(perms);
            long effective = cache.getProjectPermissions(userId, (short) project.getId());
            return (effective & mask) != 0L;    // is any of the mask bits set?
        }
        
        /**
         * check if we have a permission ON THE SERVER
         */
        @Override
        public final boolean hasPermission(Permission perm) {
            long mask = AclEntryProperty.perm2mask(perm);
            
            long effective = cache.getServerPermissions(userId);
            return (effective & mask) != 0L;        // is the mask bit set?
        }
        
        @Override
        public final boolean hasAnyPermission(Set<Permission> perms) {
            // Same as the project form but against the server mask.
            long mask = AclEntryProperty.perms2mask(perms);
            
            long effective = cache.getServerPermissions(userId);
            return (effective & mask) != 0L;    // is any of the mask bits set?
        }
    
        
        @Override
        public final Set<Permission> getPermissions(Project project) {
            if (project == null)
                return getPermissions();
            
            // Rebuilds a permission set from the cached mask, so only permissions that have a mask
            // bit come back.
            long effective = cache.getProjectPermissions(userId, (short) project.getId());
            return AclEntryProperty.mask2perms(effective);
        }

        @Override
        public final Set<Permission> getPermissions() {
            long effective = cache.getServerPermissions(userId);
            return AclEntryProperty.mask2perms(effective);
        }

        
        @Override
        public final Project[] getProjects(Set<Permission> perms) {
            return getProjects(perms, ActiveStatusFilter.EITHER);
        }

        @Override
        public final Project[] getProjects(Set<Permission> perms, ActiveStatusFilter status) {
            long mask = AclEntryProperty.perms2mask(perms);
            // The cache selects the projects whose mask for this user shares a bit with the given
            // mask.
            short[] projs = cache.getProjects(userId, mask, status);
            return projids2projects(projs);
        }

        
        @Override
        public final Project[] getProjects(Permission perms, ActiveStatusFilter status) {
            long mask = AclEntryProperty.perm2mask(perms);
            short[] projs = cache.getProjects(userId, mask, status);
            return projids2projects(projs);
        }

        
        @Override
        public final Project[] getActiveProjects(Set<Permission> perms) {
            return getProjects(perms, ActiveStatusFilter.ACTIVE);
        }

        @Override
        public final Project[] getActiveProjects(Permission perm) {
            return getProjects(perm, ActiveStatusFilter.ACTIVE);
        }

        
        /**
         * Answered by the cache without building Project objects.
         */
        @Override
        public final boolean hasActiveProject(Permission perm) {
            return cache.hasActiveProject(userId, AclEntryProperty.perm2mask(perm));
        }
        
        @Override
        public final boolean hasAnyActiveProject(Set<Permission> perms) {
            return cache.hasActiveProject(userId, AclEntryProperty.perms2mask(perms));
        }
        
        @Override
        public final boolean isServerAdmin() {
            // Server admin is just the SERVERADMIN bit in the server mask.
            return hasPermission(Permission.SERVERADMIN);
        }
    }

    
    /**
     * Create a caching wrapper around the PermissionsManager 'defer'.
     */
    public CachingPermissionsManager(PermissionsManager defer) {
        this.defer = defer;
        // The cache is given this object as its provider, so cache misses call back into
        // computeProjectPermissions and computeServerPermissions.
        cache = ServerAdmin.getJournalInfo().getPermissionsCache(this);
    }
    
    /**
     * Return the wrapped, uncached permissions manager.
     */
    public final PermissionsManager getRealPermissionsManager() {
        return defer;
    }
    

    /**
     * return all of the groups/users with project permission 'p' in 'project'
     */
    @Override
    public final List<? extends Principal> getPrincipals(Permission p, Project project) {
        long mask = AclEntryProperty.perm2mask(p);
        // Users are found by mask bit in the cache, then turned into principals.
        int[] userIds = cache.getProjectUsers(mask, (short) project.getId());
        return userids2principals(userIds);
    }

    /**
     * return all of the groups/users with server permission 'p'
     */
    @Override
    public final List<? extends Principal> getPrincipals(Permission p) {
        long mask = AclEntryProperty.perm2mask(p);
        int[] userIds = cache.getServerUsers(mask);
        return userids2principals(userIds);
    }

    /**
     * return the permissions for a given Principal.  principals that map to a
     * valid traction user get cached permissions; all others are answered by
     * the underlying manager.
     */
    @Override
    public final Permissions getPermissions(Principal p) {
        // Only principals backed by a valid traction user get a cached view; all others go to the
        // underlying manager every time.
        User user = p.getTractionUser();
        if (user != null && user.isValid()) {
            return new CachingPermissions(user.getId());
        }
        
        return defer.getPermissions(p);
    }

    
    /**
     * cache provider method.
     * 
     * compute effective PROJECT permissions for a userid in a projectid
     */
    @Override
    public final long computeProjectPermissions(int userId, int projectId) {
        // Asks the underlying manager, never the cached view, so filling the cache cannot loop
        // back into the cache.
        Permissions permissions = getPermissions(userId);
        Set<Permission> perms = permissions.getPermissions(Engine.atoms.getProject(projectId));
       
        // Folds the permission set into the long bit mask the cache stores.
        return AclEntryProperty.perms2mask(perms);
    }

    /**
     * cache provider method.
     * 
     * compute effective SERVER permissions for a userid
     */
    @Override
    public final long computeServerPermissions(int userId) {
        Permissions permissions = getPermissions(userId);
        Set<Permission> perms = permissions.getPermissions();
        
        return AclEntryProperty.perms2mask(perms);
    }
    
    /**
     * low level call to return the uncached Permissions of the underlying
     * manager for a userid
     */
    private final Permissions getPermissions(int userId) {
        // Goes through the user's principal, because the underlying manager works on principals.
        return defer.getPermissions(Engine.atoms.getUser(userId).getPrincipalImpl());
    }
}
