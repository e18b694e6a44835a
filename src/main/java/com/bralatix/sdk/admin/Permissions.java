package com.bralatix.sdk.admin;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Handle getting a set of permissions for a given tractionUser.  This supports
 * both project and server-wide permissions.
 */
public interface Permissions
{
  /**
   * These codes duplicate the char codes in Permission; both must be changed together or the
   * string encodings will disagree.
   */
  public static final char C_ACCESS            = 'a';

  public static final char C_READ              = 'r';

  /**
   * Allows post comments on posts.
   */
  public static final char C_COMMENT           = 'C';

  public static final char C_AUTHOR            = 'w';
  public static final char C_AUTHOR_EMAIL      = 'e';

  /** Editing access */
  public static final char C_EDIT              = 'c';

  /** Allows movement across projects and discussion spaces. */
  public static final char C_RECLASSIFY        = 'R';

  public static final char C_CREATELABEL       = 'L';

  /** Allows user to erase article permanently. */
  public static final char C_ERASE      = 'X';

  /** Allows user to administer the project. */
  public static final char C_ADMINISTER      = 'A';

  public static final char C_SHARE_READ       = 'F';

  public static final char C_SHARE_WRITE      = 'W';

  public static final char C_SHARE_MODIFY     = 'M';

  public static final char C_ADD_ATTACHMENTS      = 'd';

  public static final char C_PUBLISH       = 'b';

  public static final char C_PUBLISH_OWN            = 'B';

  /** Allows someone to see Draft posts in projects. */
  public static final char C_READ_DRAFTS            = 'D';

  public static final char C_LOCK      = 'k';

  public static final char C_EDIT_LOCKED      = 'K';

  /** Allows someone to see history for articles in projects. */
  public static final char C_READ_HISTORY            = 'h';

  /* Selective permission types */

  /**
   * Allows you to read only articles you own.
   */
  public static final char C_READ_OWN    = 'o';

  /**
   * Allows you to edit only articles you own.
   */
  public static final char C_EDIT_OWN    = 'O';

  /**
   * Digit zero, not the letter 'O', which is C_EDIT_OWN.
   */
  public static final char C_ERASE_OWN    = '0'; // zero

  /* Server-wide permissions */

  /**
   * Login rights.
   */
  public static final char C_LOGIN    = 'l';

  public static final char C_SERVERADMIN    = 'S';

  public static final char C_EDIT_STYLESHEET    = 'U';

  public static final char C_PUB_MODIFY    = 'p';

  public static final char C_SYS_MODIFY    = 's';

  public static final char C_USER_SETUP    = 'u';

  /**
   * User allowed to see page with other users
   */
  public static final char C_VISIBILITY    = 'v';

  /**
   * Allows user to see additional details in the feedback link.
   */
  public static final char C_FEEDBACK_DETAILS    = 'f';

  /**
   * Allow the user to send emails out without having to go via an
   * email template on the server.
  */
  public static final char C_EMAIL_OUT    = 'E';

  /** Server admin permission allows system export to XML */
  public static final char C_EXPORT    = 'P';

  /** Users with this permission can send invitation emails. */
  public static final char C_INVITE    = 'I';

  /**
   * Same string Permission.getProjectPermissions() decodes; keep both in step.
   */
  public static final String PROJECT_PERMISSIONS = "aorDhFCwedWOcKMRLBbk0XA";

  /**
   * Same string Permission.getServerPermissions() decodes; keep both in step.
   */
  public static final String SERVER_PERMISSIONS = "lSUpsuvfEPI";



// -----------------------------------------------------------------------------
// Main permissions Tests
// -----------------------------------------------------------------------------

  /**
   * Permission check for a project.
   *
   * @param project
   *   The project to check.
   * @param permission
   *   The permission to check.
   *
   * @return
   *   <code>true</code> if the user has permission for the project
   */
  boolean hasPermission (Project project, Permission permission);

  /**
   * True if the user holds at least one of the given permissions in the project.
   */
  boolean hasAnyPermission (Project project, Set<Permission> perms);

  /**
   * Checks a permission for the user with no project involved, as used for server-wide
   * permissions.
   */
  boolean hasPermission (Permission permission);

  /**
   * Stops at the first permission held; an empty set gives false.
   */
  default boolean hasAnyPermission (Set<Permission> permissions) {
    for (Permission permission : permissions) {
      if (hasPermission(permission)) return true;
    }
    return false;
  }

// -----------------------------------------------------------------------------
// Project getters based on permission
// -----------------------------------------------------------------------------

  /**
   * Return all permissions that apply to a single project.
   *
   * @param project
   *   Project requested
   * @return
   *   All the permissions.
   */
  Set<Permission> getPermissions (Project project);

  /**
   * Return all server-wide permissions.
   *
   * @return
   *   All the server-wide permissions.
   */
  Set<Permission> getPermissions ();

  /**
   * This returns all the projects, active or not, for which the given set of permissions exists.
   *
   * @param permissions
   *   Permissions to test for
   *
   * @return
   *   All the matching projects.
   */
  default Set<? extends Project> getProjects(Set<Permission> permissions) {
    // EITHER keeps projects whether active or not, matching the documented contract.
    return getProjects(permissions,ActiveStatusFilter.EITHER);
  }

  /**
   * This returns all the projects for a given permission test that pass the filter.
   *
   * @param permissions
   *   Permissions to test for.
   * @param filter
   *   Filter the returned projects must pass.
   *
   * @return
   *   All the matching projects.
   */
  Set<? extends Project> getProjects (Set<Permission> permissions,Predicate<? super Project> filter);

  /**
   * This returns all the projects for a single permission that pass the filter.
   *
   * @param permission
   *   Permission to test for, must not be <code>null</code>.
   * @param filter
   *   Filter the returned projects must pass.
   *
   * @return
   *   All the matching projects.
   */
  default Set<? extends Project> getProjects (Permission permission,Predicate<? super Project> filter) {
    Objects.requireNonNull(permission,"Permission");
    // Wraps the single permission in a one-element set; the null check above runs first so a null
    // permission gets a named message instead of a bare failure inside ImmutableSet.of.
    return getProjects(ImmutableSet.of(permission),filter);
  }

  /**
   * This returns the active projects for the given permissions.
   *
   * @param perms
   *   Permissions to test for.
   *
   * @return
   *   The set of matching active projects
   */
  Set<? extends Project> getActiveProjects (Set<Permission> perms);

  /**
   * Single-permission form of getActiveProjects(Set).
   */
  Set<? extends Project> getActiveProjects (Permission perm);

  /**
   * Verify that the tractionUser has at least one matching active project.
   *
   * @param perm
   *   Permission to test for.
   *
   * @return
   *   <code>true</code> if such a project exists.
   */
  default boolean hasActiveProject (Permission perm)
  {
    // ImmutableSet.of rejects null, so a null permission throws here.
    return hasAnyActiveProject(ImmutableSet.of(perm));
  }

  /**
   * True if at least one active project grants any of the given permissions.
   */
  boolean hasAnyActiveProject (Set<Permission> perm);

  /**
   * Server administration is the SERVERADMIN permission checked with no project.
   */
  default boolean isServerAdmin() {return hasPermission(Permission.SERVERADMIN);}
}
