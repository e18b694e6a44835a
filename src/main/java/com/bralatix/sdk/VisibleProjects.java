package com.bralatix.sdk;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.search.ProjectQuery;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The projects the current user can see, by what the user may do in them. The sets are sorted in the
 * default project order; the iterator forms list the same projects.
 *
 * @see AbstractVisibleProjects
 */
public interface VisibleProjects {

  public Set<? extends Project> get(Predicate<? super Project> filter);

  public Set<? extends Project> getMemberOf();

  public Set<? extends Project> getAdminister(Predicate<? super Project> filter);

  public Set<? extends Project> get(Permission permission, Predicate<? super Project> filter);

  public Set<? extends Project> get(Set<Permission> permissions, Predicate<? super Project> filter);

  public Set<? extends Project> getCommentOn(Project target);

  public Set<? extends Project> getIncludedInDigest();

  public Set<? extends Project> getManageNames();

  public Set<? extends Project> getFavorites();

  public Set<? extends Project> getAddAttachments();

  public Set<? extends Project> getDigestProjects();

  public Project getDefaultProjectForCommentsOn(Project target);




  public Set<? extends Project> getActive(Set<Permission> permissions);

  public Set<? extends Project> getReadOwn();

  public Set<? extends Project> getAuthor();

  public Set<? extends Project> getAuthorByEmail();

  public Set<? extends Project> getEdit();

  public Set<? extends Project> getErase();

  public Set<? extends Project> getReclassify();

  public Set<? extends Project> getReadDrafts();

  public Set<? extends Project> getReadShare();

  public ProjectIterator getAllIterator();

  public ProjectIterator getActiveVisibleIterator();

  public ProjectIterator getInactiveVisibleIterator();

  public ProjectIterator getAllIterator(Permission permission);

  public ProjectIterator getActiveIterator(Permission permission);

  public ProjectIterator getInactiveIterator(Permission permission);

  public ProjectIterator getAccessIterator();

  public ProjectIterator getHomepageIterator();

  public ProjectIterator getMemberOfIterator();

  public ProjectIterator getAdministerIterator();

  public ProjectIterator getReadIterator();

  public ProjectIterator getReadOwnIterator();

  public ProjectIterator getAuthorIterator();

  public ProjectIterator getAuthorByEmailIterator();

  public ProjectIterator getEditIterator();

  public ProjectIterator getEraseIterator();

  public ProjectIterator getCommentOnIterator(Project target);

  public ProjectIterator getReclassifyIterator();

  public ProjectIterator getManageNamesIterator();

  public ProjectIterator getReadShareIterator();

  public ProjectIterator getFavoritesIterator();

  public ProjectIterator getIncludedInDigestIterator();

  public ProjectIterator find(ProjectQuery query);

  /** @return All projects the user can see. */
  public default Set<? extends Project> getAllVisibleProjects() {
    return get(project -> true);
  }

  /** @return The active projects the user can see. */
  public default Set<? extends Project> getActiveVisible() {
    return get(Project::isActive);
  }

  /** @return The inactive projects the user can see. */
  public default Set<? extends Project> getInactiveVisible() {
    return get(project -> !project.isActive());
  }

  /** @return The projects, active or not, in which the user has the permission. */
  public default Set<? extends Project> getAll(Permission permission) {
    return get(permission, project -> true);
  }

  /** @return The active projects in which the user has the permission. */
  public default Set<? extends Project> getActive(Permission permission) {
    return getActive(EnumSet.of(permission));
  }

  /** @return The inactive projects in which the user has the permission. */
  public default Set<? extends Project> getInactive(Permission permission) {
    return get(permission, project -> !project.isActive());
  }

  /** @return The active projects the user can access. */
  public default Set<? extends Project> getAccess() {
    return getActive(Permission.ACCESS);
  }

  /** @return The active projects the user can read. */
  public default Set<? extends Project> getRead() {
    return getActive(Permission.READ);
  }

  /** @return The projects, active or not, the user administers (as ProjectSet_ gives them). */
  public default Set<? extends Project> getAdminister() {
    return getAdminister(project -> true);
  }
}
