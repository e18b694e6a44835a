/*
 * Works out which projects the user behind a TractionSecurityManager_ may see, administer, comment
 * on, attach files to, mark as favorites or get digests for. All the general queries funnel into
 * get(Set<Permission>, Predicate). Server admins, when SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN is on,
 * skip permission checks and receive every project matching the filter. Everyone else goes through
 * the security manager's Permissions. Results from the general path are sorted by FastProjectSort.
 * The other queries keep stream order or display-name order.
 */
package core.traction.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AbstractVisibleProjects;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.SequencedSetUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.security.CommentPermission;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tsi.admin.ServerAdmin;
import tsi.cache.FastProjectSort;
import tsi.sdk.TractionSecurityManager_;

public final class VisibleProjectsImpl extends AbstractVisibleProjects
{
    public static final VisibleProjectsImpl createInstance(TractionSecurityManager_ security) {
        return new VisibleProjectsImpl(security);
    }
    
    /**
     * A null project yields an empty set instead of a set containing null.
     */
    public static final SequencedSet<Project_> singletonOrEmptySequencedSet(Project_ project) {
        if (project == null) {
            return SequencedSetUtil.emptySequencedSet();
        }
        return SequencedSetUtil.singletonSequencedSet(project);
    }
    
    private VisibleProjectsImpl(TractionSecurityManager_ security) {
        this.security = security;
    }
    
    @Override
    public final Set<? extends Project> get(Predicate<? super Project> filter) {
        // With the override, a server admin gets every project matching the filter, sorted,
        // without any permission lookup.
        if (security.checkServerAdminQ() && ServerAdmin.SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN) {
            return defaultSort(Engine.atoms.getProjects(filter));
        }
        // Goes through the single-permission overload, then the set overload with a one-element
        // set {ACCESS}. Because ACCESS is not ADMINISTER, it reaches the Permissions lookup.
        return get(Permission.ACCESS, filter);
    }
    
    @Override
    public final Set<? extends Project> getMemberOf() {
        User_ user = security.user();
        
        // Built-in accounts are treated as members of no project.
        if (user.isBuiltInAccount()) {
            return ImmutableSet.of();
        }
        user.getPrincipalImpl();
        // Scans only active projects and keeps those that report the user as a member, in the
        // order Engine.atoms returns them.
        return Engine.atoms.getProjects(ActiveStatusFilter.ACTIVE)
            .stream()
            .filter(proj -> proj.hasMember(security))
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }
    
    @Override
    public final Set<? extends Project> getAdminister(Predicate<? super Project> filter) {
        // With the override, administer returns all visible projects that match the filter.
        if (security.checkServerAdminQ() && ServerAdmin.SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN) {
            return get(filter);
        }
        // Without the override, administering is an ordinary permission lookup like any other.
        return get(Permission.ADMINISTER, filter);
    }
    
    @Override
    public final Set<? extends Project> get(Permission permission, Predicate<? super Project> filter) {
        Objects.requireNonNull(permission, "Permission");
        return get(ImmutableSet.of(permission), filter);
    }
    
    @Override
    public final Set<? extends Project> get(Set<Permission> permissions, Predicate<? super Project> filter) {
        Objects.requireNonNull(permissions, "Permissions");
        // If ADMINISTER appears anywhere in the set, an overriding server admin gets all filter
        // matches, whatever else the set holds. For example, {COMMENT, ADMINISTER} returns the
        // same result as get(filter).
        if (permissions.contains(Permission.ADMINISTER) &&
                security.checkServerAdminQ() &&
                ServerAdmin.SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN
            ) {
            // This cannot recurse back here, because get(filter) takes its own override branch
            // under the same conditions and returns directly.
            return get(filter);
        }
        return defaultSort(getPermissions().getProjects(permissions, filter));
    }
    
    @Override
    public final Set<? extends Project> getCommentOn(Project target) {
        // The set is ordered by display name ignoring case, and it is filled by the
        // CommentPermission call below before being returned.
        final Set<Project> projs = new TreeSet<>(Project.DISPLAY_NAME_CASE_INSENSITIVE_ORDER);
        CommentPermission.checkForProjectQ(security, target, null, false, projs);
        return projs;
    }
    
    @Override
    public final Set<? extends Project> getIncludedInDigest() {
        return toSequencedSet(digestProjects());
    }
    
    @Override
    public final Set<? extends Project> getManageNames() {
        return getActive(TractionSecurityManager_.manageNamesPermissions());
    }
    
    @Override
    public final Set<? extends Project> getFavorites() {
        return toSequencedSet(favorites());
    }

    @Override
    public final Set<? extends Project> getAddAttachments() {
        // Active projects carrying ADD_ATTACHMENTS are further limited to those the user can also
        // access.
        return toSequencedSet(getActive(Permission.ADD_ATTACHMENTS).stream().filter(security::checkAccessQ));
    }

    @Override
    public final Set<? extends Project> getDigestProjects() {
        return toSequencedSet(digestProjects());
    }

    @Override
    public final Project getDefaultProjectForCommentsOn(Project target) {
        return getDefaultProjectForComments(target, Permission.COMMENT);
    }

    @Override
    protected final Permissions getPermissions() {
        return security.getPermissions();
    }

    @Override
    protected final UnifiedSearchSource<Project> searchSource() {
        return ServerConfiguration.getInstance()
                .getSearchFactory()
                .getProjectsSearchSource();
    }

    @Override
    protected final SortedSet<? extends Project> defaultSort(Collection<? extends Project> projects) {
        return FastProjectSort.getSortedSet(projects);
    }

    public final Project getDefaultProjectForComments(Project target, Permission require) {
        // The target must be null or a Project_; any other Project implementation makes this cast
        // throw ClassCastException.
        final Project_  dest = (Project_)target;
        Project  ret;
        // Callers receive the invalid-project atom rather than null. For example, a valid target
        // whose default comment project is inactive, or lacks the required permission, also yields
        // the invalid project.
        if (dest == null || !dest.isValid()) {
            ret = Engine.atoms.getInvalidProject();
        } else {
            final Project_ mod = dest.getProjectDataInterpreter().getDefaultProjectForComments();
            if (mod.isValid() && mod.isActive() && security.checkPermissionQ(mod, require)) {
                ret = mod;
            } else {
                ret = Engine.atoms.getInvalidProject();
            }
        }
        return ret;
    }

    /**
     * Starts from accessible projects, keeps those the user's digest predicate accepts, then keeps
     * those whose own settings put them in the digest. Both sides must agree.
     */
    private final Stream<Project_> digestProjects() {
        return getAccess().stream()
                .filter(user().getUserDataInterpreter().inludeInDigestPredicate())
                .map(Project_.class::cast)
                .filter(proj -> proj.getProjectDataInterpreter().isInDigest());
    }

    private final Stream<? extends Project> favorites() {
        // Favorite ids are resolved in the order the user data returns them, and ids for projects
        // the user cannot access are dropped.
        return user().getUserDataInterpreter()
                .getFavoriteProjectIds()
                .stream()
                .mapToInt(Integer::intValue)
                .mapToObj(Engine.atoms::getProject)
                .filter(security::checkAccessQ);
    }

    private final User_ user() {
        return (User_)security.getUser();
    }

    private final TractionSecurityManager_ security;
} /* class VisibleProjectsImpl */
