package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.Permission;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import java.util.Collection;
import java.util.Objects;

import tsi.sdk.TractionSecurityManager_;

/**
 * Decides whether the current user may add a comment by email to an entry or project, optionally
 * into a given destination project, and can fill a caller-supplied collection with the usable
 * destination projects.
 */
public class CommentByEmailPermission {

    public final static boolean checkForEntryQ(TractionSecurityManager_ security, TractionId target, Project destProj,
            boolean publishOnSubmit) {
        return checkForEntryQ(security, target, destProj, publishOnSubmit, null);
    }

    public final static boolean checkForEntryQ(TractionSecurityManager_ security, TractionId target, Project destProj,
            boolean publishOnSubmit, Collection<Project> availableDestProjs) {
        return checkQ(security, target, TractionId_.getProject(target), destProj, publishOnSubmit, availableDestProjs);
    }

    public final static boolean checkForProjectQ(TractionSecurityManager_ security, Project target, Project destProj,
            boolean publishOnSubmit) {
        return checkForProjectQ(security, target, destProj, publishOnSubmit, null);
    }

    public final static boolean checkForProjectQ(TractionSecurityManager_ security, Project target, Project destProj,
            boolean publishOnSubmit, Collection<Project> availableDestProjs) {
        return checkQ(security, null, target, destProj, publishOnSubmit, availableDestProjs);
    }

    private final static boolean checkQ(TractionSecurityManager_ security, TractionId target, Project targetProj,
            Project destProj, boolean publishOnSubmit, Collection<Project> availableDestProjs) {
        // A fresh instance is built per call because evaluation stores requiredModerationProj in
        // the instance.
        return getInstance(security, target, targetProj, destProj, publishOnSubmit).getStatus(availableDestProjs).isAllowed();
    }

    public final static void checkForEntryX(TractionSecurityManager_ security, TractionId target, Project destProj,
            boolean publishOnSubmit) throws AuthenticationException, MessageException {
        checkForEntryX(security, target, destProj, publishOnSubmit, null);
    }

    public final static void checkForEntryX(TractionSecurityManager_ security, TractionId target, Project destProj,
            boolean publishOnSubmit, Collection<Project> availableDestProjs) throws AuthenticationException, MessageException {
        checkX(security, target, TractionId_.getProject(target), destProj, publishOnSubmit, availableDestProjs);
    }

    public final static void checkForProjectX(TractionSecurityManager_ security, Project target, Project destProj,
            boolean publishOnSubmit) throws AuthenticationException, MessageException {
        checkForProjectX(security, target, destProj, publishOnSubmit, null);
    }

    public final static void checkForProjectX(TractionSecurityManager_ security, Project target, Project destProj,
            boolean publishOnSubmit, Collection<Project> availableDestProjs) throws AuthenticationException, MessageException {
        checkX(security, null, target, destProj, publishOnSubmit, availableDestProjs);
    }

    private final static void checkX(TractionSecurityManager_ security, TractionId target, Project targetProj,
            Project destProj, boolean publishOnSubmit, Collection<Project> availableDestProjs)
            throws AuthenticationException, MessageException {
        // The instance is kept so the moderation project found while computing the status can be
        // passed into the exception.
        CommentByEmailPermission perm = getInstance(security, target, targetProj, destProj, publishOnSubmit);
        perm.getStatus(availableDestProjs).throwException(security.getUser(),
                target, targetProj, destProj, perm.requiredModerationProj);
    }

    public static final CommentByEmailPermission getInstance(TractionSecurityManager_ security, TractionId target,
            Project targetProj, Project destProj, boolean publishOnSubmit) {
        return new CommentByEmailPermission(security, target, targetProj, destProj, publishOnSubmit);
    }

    private final TractionSecurityManager_ security;
    private final TractionId target;
    private final Project targetProj;
    private final Project destProj;
    private final boolean publishOnSubmit;

    private Project requiredModerationProj = null;

    private CommentByEmailPermission(TractionSecurityManager_ security, TractionId target, Project targetProj,
            Project destProj, boolean publishOnSubmit) {
        // Only the security manager is mandatory; a null target, target project or destination
        // selects a different branch of getStatus.
        this.security = Objects.requireNonNull(security, "security manager");
        this.target = target;
        this.targetProj = targetProj;
        this.destProj = destProj;
        this.publishOnSubmit = publishOnSubmit;
    }

    public final CommentByEmailPermissionStatus getStatus() {
        return getStatus(null);
    }

    public final CommentByEmailPermissionStatus getStatus(Collection<Project> availableDestProjs) {
        // With no target project there are no moderation rules to apply, so only the destination
        // or the set of candidate projects is checked.
        if(targetProj == null) {
            return getStatusForNoTarget(availableDestProjs);
        } 
        return getStatusForTarget(availableDestProjs);
    }
    
    private final CommentByEmailPermissionStatus getStatusForTarget(Collection<Project> availableDestProjs) {
        if (!security.checkAccessQ(targetProj)) {
            return getStatusOrDeniedIfNotServerAdmin(CommentByEmailPermissionStatus.INVALID_OR_INVISIBLE_TARGET_PROJECT);
        } else if (target != null) {
            return getStatusForTargetEntry(availableDestProjs);
        } else {
            return getStatusForDestinationWithTarget(availableDestProjs);
        }
    }

    private final CommentByEmailPermissionStatus getStatusForTargetEntry(Collection<Project> availableDestProjs) {
        // check target entry first and fail if we find it's not allowed
        CommentByEmailPermissionStatus targetStatus = getStatusForTargetEntryOnly();
        // The destination is only consulted with the caller's list after the target entry passes,
        // so the list is filled only for an allowed target.
        if (targetStatus.isAllowed()) {
            // target entry is fine; the destination decides the status
            return getStatusForDestinationWithTarget(availableDestProjs);
        } else {
            // The destination is re-evaluated with a null list so this probe never adds projects
            // to the caller's collection; it may still set requiredModerationProj as a side
            // effect.
            if (getStatusForDestinationWithTarget(null) == CommentByEmailPermissionStatus.NO_COMMENT_PERMISSION_IN_DESTINATION_PROJECT) {
                // special case: Make the error message specific to that destination project, as that's something the caller
                // likely can control that might not have been understood (even if the destination itself is observable)
                return CommentByEmailPermissionStatus.NO_COMMENT_PERMISSION_IN_DESTINATION_PROJECT;
            } else {
                // otherwise use the target status error code
                return targetStatus;
            }
        }
    }

    private final CommentByEmailPermissionStatus getStatusForTargetEntryOnly() {
        try {
            // The entry lookup runs before the read check, so a missing entry throws here and is
            // classified by project readability below rather than by entry visibility.
            EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo = Engine.meta.getEntryInfo(target.getFqid());
            if (!security.checkReadQ(target, PermissionsTestModerationMode.PERMISSION)) {
                return CommentByEmailPermissionStatus.INVISIBLE_TARGET_ENTRY;
            } else if (entryInfo.isErased()) {
                return CommentByEmailPermissionStatus.TARGET_ERASED;
            } else if (!entryInfo.hasPublishedVersion() && publishOnSubmit) {
                // a target of an unpublished entry is only a problem when this comment will be published immediately on submit;
                // if the incoming comment will be queued, then it's perfectly fine to reply to an author's unpublished comment(s)
                return CommentByEmailPermissionStatus.TARGET_NOT_PUBLISHED;
            } else {
                return CommentByEmailPermissionStatus.ALLOWED;
            }
        } catch (EntryOutOfRangeException e) {
            // A missing entry is reported as missing only to callers who can read the project;
            // everyone else gets the same answer as an unreadable entry, so existence is not
            // revealed.
            if (security.checkReadQ(targetProj)) {
                return CommentByEmailPermissionStatus.NO_SUCH_TARGET_ENTRY;
            } else {
                return CommentByEmailPermissionStatus.INVISIBLE_TARGET_ENTRY;
            }
        }
    }

    private final CommentByEmailPermissionStatus getStatusForDestinationWithTarget(Collection<Project> availableDestProjs) {
        ProjectDataInterpreter projData = ((Project_)targetProj).getProjectDataInterpreter();
        if (projData.getCommentsOnlyToModeration()) {
            // This field is written during status evaluation and later passed to throwException by
            // checkX, so getStatus must run before the field is read.
            requiredModerationProj = projData.getDefaultProjectForComments();
            return getStatusForRequiredModerationProject(availableDestProjs);
        } else if (destProj != null) {
            return getStatusForDestinationProject(availableDestProjs);
        } else {
            return getStatusForNoDestination(availableDestProjs);
        }
    }

    private final CommentByEmailPermissionStatus getStatusForNoTarget(Collection<Project> availableDestProjs) {
        if (destProj != null) {
            return getStatusForDestinationProject(availableDestProjs);
        } else {
            return getStatusForNoDestination(availableDestProjs);
        }
    }

    private final CommentByEmailPermissionStatus getStatusForNoDestination(Collection<Project> availableDestProjs) {
        // no destination given - check that at least one project could be chosen
        if (this.canFindAtLeastOneActiveProject(availableDestProjs)) {
            // found some projects we can author comments by email
            CollectionsUtil.sortIfList(availableDestProjs); // sort them for the caller's convenience
            return CommentByEmailPermissionStatus.ALLOWED;
        } else {
            // unable to find any projects we can author comments by email
            return getStatusOrDeniedIfNotServerAdmin(
                    CommentByEmailPermissionStatus.NO_AUTHOR_BY_EMAIL_AND_COMMENT_PERMISSIONS_IN_ANY_ACTIVE_PROJECTS);
        }
    }

    private final CommentByEmailPermissionStatus getStatusForDestinationProject(Collection<Project> availableDestProjs) {
        // Author-by-email is checked before comment permission and both before activity, so with
        // several failures the first in this order is reported.
        if (!security.checkPermissionQ(destProj, Permission.AUTHOR_EMAIL)) {
            return getStatusOrDeniedIfNoAccess(destProj,
                    CommentByEmailPermissionStatus.NO_AUTHOR_BY_EMAIL_PERMISSION_IN_DESTINATION_PROJECT);
        } else if (!security.checkPermissionQ(destProj, Permission.COMMENT)) {
            return getStatusOrDeniedIfNoAccess(destProj,
                    CommentByEmailPermissionStatus.NO_COMMENT_PERMISSION_IN_DESTINATION_PROJECT);
        } else if (!destProj.isActive()) {
            return getStatusOrDeniedIfNoAccess(destProj,
                    CommentByEmailPermissionStatus.INACTIVE_DESTINATION_PROJECT);
        } else {
            // A null list means the caller only wants a yes or no, so nothing is recorded.
            if (availableDestProjs != null) {
                availableDestProjs.add(destProj);
            }
            return CommentByEmailPermissionStatus.ALLOWED;
        }
    }

    private final CommentByEmailPermissionStatus getStatusForRequiredModerationProject(Collection<Project> availableDestProjs) {
        boolean moderationProjAccess = security.checkAccessQ(requiredModerationProj);
        // A null destination or one equal to the moderation project is treated as replying into
        // the moderation project; any other destination is rejected with a status chosen by which
        // of the two projects is accessible.
        if (destProj == null || destProj.equals(requiredModerationProj)) {
            // this project requires comments to be moderated by replying to another specific project (often
            // some kind of moderation or review project controlled by this project or controlled externally)
            if (!moderationProjAccess) {
                // can't see the moderation project
                return CommentByEmailPermissionStatus.INVISIBLE_MODERATION_PROJECT;
            } else if (!requiredModerationProj.isActive()) {
                // can see the moderation project but it's not active
                if (requiredModerationProj.equals(targetProj)) {
                    // this is a self-moderated project
                    return CommentByEmailPermissionStatus.INACTIVE_PROJECT_SELF_MODERATION;
                } else {
                    // moderation from another project
                    return CommentByEmailPermissionStatus.INACTIVE_PROJECT_OTHER_MODERATION;
                }
            } else if (security.checkPermissionQ(requiredModerationProj, Permission.COMMENT)) {
                // we may comment in the moderation project
                if (availableDestProjs != null) {
                    availableDestProjs.add(requiredModerationProj);
                }
                return CommentByEmailPermissionStatus.ALLOWED;
            } else {
                // moderation project visible but not allowed to comment
                if (requiredModerationProj.equals(targetProj)) {
                    // this is a self-moderated project
                    return CommentByEmailPermissionStatus.NO_COMMENT_PERMISSION_IN_SELF_MODERATION_PROJECT;
                } else {
                    // moderation from another project
                    return CommentByEmailPermissionStatus.NO_COMMENT_PERMISSION_IN_OTHER_MODERATION_PROJECT;
                }
            }
        } else {
            boolean destProjAccess = security.checkAccessQ(destProj);
            if (moderationProjAccess) {
                // moderated by a project, but a different destination was given
                if (destProjAccess) {
                    // destination is valid
                    return CommentByEmailPermissionStatus.COMMENTS_TO_MODERATION_PROJECT_ONLY;
                } else {
                    // destination itself is faulty (invalid or inaccessible)
                    return CommentByEmailPermissionStatus.COMMENTS_TO_MODERATION_PROJECT_ONLY_INVALID_OR_INVISIBLE_DESTINATION;
                }
            } else if (destProjAccess) {
                // moderated by a project that cannot be accessed, while the destination is accessible
                return CommentByEmailPermissionStatus.COMMENTS_TO_INACCESSBILE_MODERATION_PROJECT_ONLY;
            } else {
                // neither the moderation project nor the destination can be accessed
                return CommentByEmailPermissionStatus.COMMENTS_TO_INACCESSBILE_MODERATION_PROJECT_ONLY_INVALID_OR_INVISIBLE_DESTINATION;
            }
        }
    }

    private final boolean canFindAtLeastOneActiveProject(Collection<Project> availableDestProjs) {
        // Passes canAuthorByEmailAndComment as the per-project test; a project qualifies only with
        // both comment and author-by-email permission.
        return CommentPermission.canFindAtLeastOneActiveProject(this::canAuthorByEmailAndComment, availableDestProjs);
    }

    private final boolean canAuthorByEmailAndComment(Project project) {
        if (security.checkPermissionQ(project, Permission.COMMENT) &&
                security.checkPermissionQ(project, Permission.AUTHOR_EMAIL)) {
            return true;
        } else {
            return false;
        }
    }

    private final CommentByEmailPermissionStatus getStatusOrDeniedIfNotServerAdmin(
            CommentByEmailPermissionStatus status) {
        // Without server admin rights every such failure collapses into the same
        // destination-denied status, hiding whether the target project or the lack of any project
        // caused it.
        if (security.checkServerAdminQ()) {
            return status;
        } else {
            // don't give up any additional details if the caller is not the server admin
            return CommentByEmailPermissionStatus.INVALID_OR_INVISIBLE_DESTINATION_PROJECT;
        }
    }

    private final CommentByEmailPermissionStatus getStatusOrDeniedIfNoAccess(Project project,
            CommentByEmailPermissionStatus status) {
        // Any detailed destination failure becomes the generic denied status when the project is
        // not accessible, so permissions of hidden projects are not disclosed.
        if (security.checkAccessQ(project)) {
            return status;
        } else {
            // don't give up any additional details if the project is invisible (or if the caller
            // has no access to it, regardless)
            return CommentByEmailPermissionStatus.INVALID_OR_INVISIBLE_DESTINATION_PROJECT;
        }
    }
}
