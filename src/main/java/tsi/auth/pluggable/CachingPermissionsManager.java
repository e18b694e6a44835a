/*
 * Answers permission questions for valid Traction users from a shared permissions cache that
 * stores permissions as bitmasks, and hands every other principal, plus the directory and name
 * queries, to a wrapped PermissionsManager. getPermissions(Principal) returns an inner
 * CachingPermissions bound to a user id. Its checks turn Permission values into masks with
 * AclEntryProperty and AND them against the cached project or server mask. The cache is obtained
 * in the constructor with this object as its PermissionsProvider. The two compute methods, which
 * fill that role, ask the wrapped manager directly and bypass CachingPermissions.
 */
package tsi.auth.pluggable;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import tsi.admin.ServerAdmin;
import tsi.cache.PermissionsCache;
import tsi.cache.PermissionsProvider;
import tsi.sdk.props.AclEntryProperty;

public final class CachingPermissionsManager implements PermissionsManager, PermissionsProvider {
  /**
   * Turns cached short project ids into Project atoms; the LinkedHashSet keeps the cache's order
   * and drops duplicates, and an empty array gives an empty set.
   */
  public static final Set<Project> projids2projects(final short[] projIds) {
    final Set<Project> ret = new LinkedHashSet<Project>(projIds.length);
    for (final short projId : projIds) {
      ret.add(Engine.atoms.getProject(projId));
    }
    return ret;
  }

  /**
   * Resolves each user id to its User_ atom and then to its principal; the stream is lazy, so the
   * lookups happen only when the caller consumes it.
   */
  public static final Stream<? extends Principal> userids2principals(final int[] userIds) {
    return Arrays.stream(userIds).mapToObj(Engine.atoms::getUser).map(User_::getPrincipalImpl);
  }

  /**
   * Holds only the user id and reads the cache on every call, so each answer reflects whatever the
   * cache holds at that moment.
   */
  private final class CachingPermissions implements Permissions {
    private final int userId;

    public CachingPermissions(final int userid) { this.userId = userid; }

    @Override public final boolean hasPermission(final Project project, final Permission perm) {
      // A null project means the server-wide question, so it falls through to the project-less
      // overload.
      if (project == null) {
        return this.hasPermission(perm);
      }
      final long mask = AclEntryProperty.perm2mask(perm);
      // The cache keys projects by short, so the int project id is narrowed here, and the same
      // narrowing appears in every project lookup below.
      final long effective = CachingPermissionsManager.this.cache.getProjectPermissions(this.userId, (short) project.getId());
      // Any shared bit counts: with mask 0b0100 and effective 0b0110 the AND is 0b0100, which is
      // non-zero, so the result is true.
      return (effective & mask) != 0;
    }

    @Override public final boolean hasAnyPermission(final Project project, final Set<Permission> perms) {
      if (project == null) {
        return this.hasAnyPermission(perms);
      }
      final long mask = AclEntryProperty.perms2mask(perms);
      final long effective = CachingPermissionsManager.this.cache.getProjectPermissions(this.userId, (short) project.getId());
      // The whole set is folded into one mask, so holding any one of the requested permissions is
      // enough for true.
      return (effective & mask) != 0;
    }

    @Override public final boolean hasPermission(final Permission perm) {
      final long mask = AclEntryProperty.perm2mask(perm);
      final long effective = CachingPermissionsManager.this.cache.getServerPermissions(this.userId);
      return (effective & mask) != 0;
    }

    @Override public final boolean hasAnyPermission(final Set<Permission> perms) {
      final long mask = AclEntryProperty.perms2mask(perms);
      final long effective = CachingPermissionsManager.this.cache.getServerPermissions(this.userId);
      return (effective & mask) != 0;
    }

    @Override public final Set<Permission> getPermissions(final Project project) {
      if (project == null) {
        return this.getPermissions();
      }
      final long effective = CachingPermissionsManager.this.cache.getProjectPermissions(this.userId, (short) project.getId());
      // Converts the cached mask back into Permission values rather than asking the wrapped
      // manager.
      return AclEntryProperty.mask2perms(effective);
    }

    @Override public final Set<Permission> getPermissions() {
      final long effective = CachingPermissionsManager.this.cache.getServerPermissions(this.userId);
      return AclEntryProperty.mask2perms(effective);
    }

    @Override public final Set<? extends Project> getProjects(final Set<Permission> perms,
        final Predicate<? super Project> filter) {
      final long mask = AclEntryProperty.perms2mask(perms);
      // The cache does the matching and the filtering and returns only project ids, which are then
      // turned into Project atoms.
      final short[] projs = CachingPermissionsManager.this.cache.getProjects(this.userId, mask, filter);
      return CachingPermissionsManager.projids2projects(projs);
    }

    @Override public final Set<? extends Project> getProjects(final Permission perms,
        final Predicate<? super Project> filter) {
      final long mask = AclEntryProperty.perm2mask(perms);
      final short[] projs = CachingPermissionsManager.this.cache.getProjects(this.userId, mask, filter);
      return CachingPermissionsManager.projids2projects(projs);
    }

    @Override public final Set<? extends Project> getActiveProjects(final Set<Permission> perms) {
      // The active-project variants reuse getProjects with ActiveStatusFilter.ACTIVE as the
      // filter.
      return this.getProjects(perms, ActiveStatusFilter.ACTIVE);
    }

    @Override public final Set<? extends Project> getActiveProjects(final Permission perm) {
      return this.getProjects(perm, ActiveStatusFilter.ACTIVE);
    }

    @Override public final boolean hasActiveProject(final Permission perm) {
      // Asks the cache for a yes or no directly, without building a set of Project objects.
      return CachingPermissionsManager.this.cache.hasActiveProject(this.userId,
          AclEntryProperty.perm2mask(perm));
    }

    @Override public final boolean hasAnyActiveProject(final Set<Permission> perms) {
      return CachingPermissionsManager.this.cache.hasActiveProject(this.userId,
          AclEntryProperty.perms2mask(perms));
    }
  }

  /**
   * The wrapped manager, used for directory and name queries, for principals without a valid
   * Traction user, and for computing the values the cache stores.
   */
  private final PermissionsManager defer;
  private final PermissionsCache cache;

  public CachingPermissionsManager(final PermissionsManager defer) {
    this.defer = defer;
    // Passes this manager as the cache's PermissionsProvider, which ties the cache to the two
    // compute methods below.
    this.cache = ServerAdmin.getJournalInfo().getPermissionsCache(this);
  }

  @Override public final UserDirectory getUserDirectory() { return this.defer.getUserDirectory(); }

  @Override public final String getName() { return this.defer.getName(); }

  @Override public final Stream<? extends Principal> getPrincipals(final Permission p,
      final Project project) {
    final long mask = AclEntryProperty.perm2mask(p);
    // Unlike CachingPermissions, there is no null fallback here; project.getId() is called
    // directly, so project must not be null.
    final int[] userIds = this.cache.getProjectUsers(mask, (short) project.getId());
    return CachingPermissionsManager.userids2principals(userIds);
  }

  @Override public final Stream<? extends Principal> getPrincipals(final Permission p) {
    final long mask = AclEntryProperty.perm2mask(p);
    final int[] userIds = this.cache.getServerUsers(mask);
    return CachingPermissionsManager.userids2principals(userIds);
  }

  @Override public final Permissions getPermissions(final Principal p) {
    final User user = p.getTractionUser();
    // Only principals backed by a valid Traction user take the cached path; all others are
    // answered by the wrapped manager.
    if (user != null && user.isValid()) {
      return new CachingPermissions(user.getId());
    } else {
      return this.defer.getPermissions(p);
    }
  }

  @Override public final long computeProjectPermissions(final int userId, final int projectId) {
    // Goes through the private getPermissions(int), which asks the wrapped manager; using
    // CachingPermissions here would read the very cache these values are meant to fill.
    final Permissions permissions = this.getPermissions(userId);
    final Set<Permission> perms = permissions.getPermissions(Engine.atoms.getProject(projectId));
    return AclEntryProperty.perms2mask(perms);
  }

  @Override public final long computeServerPermissions(final int userId) {
    final Permissions permissions = this.getPermissions(userId);
    final Set<Permission> perms = permissions.getPermissions();
    return AclEntryProperty.perms2mask(perms);
  }

  /**
   * Lets callers reach the wrapped manager; PluggableAuth.getAclProvider unwraps through this.
   */
  public final PermissionsManager getRealPermissionsManager() { return this.defer; }

  /** Asks the underlying manager for the permissions of the user's principal. */
  private final Permissions getPermissions(final int userId) {
    return this.defer.getPermissions(Engine.atoms.getUser(userId).getPrincipalImpl());
  }
}
