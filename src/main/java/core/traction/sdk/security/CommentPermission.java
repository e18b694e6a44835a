package core.traction.sdk.security;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import tsi.sdk.TractionSecurityManager_;

/**
 * Provides information about a user's permissions for commenting on an entry or project.
 * A check can optionally collect the active projects that a comment may be sent to.
 */
@Beta
public final class CommentPermission {

    /**
     * The security manager every check in this instance is asked; never null once the constructor
     * returns.
     */
    private final TractionSecurityManager_ security;
    /**
     * The target entry, or null when the comment is on a project; the entry-level read, erased and
     * published checks run only when this is set.
     */
    private final TractionId target;
    /**
     * Project that holds the target; when null, getStatus skips the target and moderation checks
     * and looks only at destinations.
     */
    private final Project targetProj;
    /**
     * Requested destination for the comment; null means any active project where the user may
     * comment will do.
     */
    private final Project destProj;
    /**
     * When true, a target entry with no published version is refused with TARGET_NOT_PUBLISHED;
     * when false that check is skipped.
     */
    private final boolean publishOnSubmit;

    /**
     * Set by getStatus only when the target project sends comments only to moderation; checkX
     * reads it after getStatus to name that project in the exception, so getStatus must run first.
     */
    private Project requiredModerationProj = null;

    private CommentPermission(
        final TractionSecurityManager_ security,
        final TractionId target,
        final Project targetProj,
        final Project destProj,
        final boolean publishOnSubmit) {


        // Only the security manager is checked here; target, project and destination may be null,
        // and each null picks a different path in getStatus.
        Objects.requireNonNull(
            security,
            "security manager");

        this.security         = security;
        this.target           = target;
        this.targetProj       = targetProj;
        this.destProj         = destProj;
        this.publishOnSubmit  = publishOnSubmit;
    }

    /**
     * Checks if the caller can comment on the target entry.
     *
     * @param security          the security manager to query.
     * @param target            the target entry.
     * @param destProj          the destination project.
     * @param publishOnSubmit   true if the comment will be published immediately.
     *
     * @return true if permitted.
     */

    public static final boolean checkForEntryQ(

        final TractionSecurityManager_ security,
        final TractionId target,
        final Project destProj,
        final boolean publishOnSubmit) {

        return checkForEntryQ(
            security,
            target,
            destProj,
            publishOnSubmit,
            null);
    }

    /**
     * Checks if the caller can comment on the target entry.
     *
     * @param security          the security manager to query.
     * @param target            the target entry.
     * @param destProj          the destination project.
     * @param publishOnSubmit   true if the comment will be published immediately.
     * @param availableDestProjs an optional collection to which the projects available
     *                           as comment destinations are added.
     *
     * @return true if permitted.
     */

    public static final boolean checkForEntryQ(

        final TractionSecurityManager_ security,
        final TractionId target,
        final Project destProj,
        final boolean publishOnSubmit,
        final Collection<Project> availableDestProjs) {

        // The entry's own project becomes the target project, so the entry is checked under that
        // project's access and moderation rules.
        return checkQ(
            security,
            target,
            TractionId_.getProject(target),
            destProj,
            publishOnSubmit,
            availableDestProjs);
    }

    /**
     * Checks if the caller can comment on the target project.
     *
     * @param security          the security manager to query.
     * @param target            the target project.
     * @param destProj          the destination project.
     * @param publishOnSubmit   true if the comment will be published immediately.
     *
     * @return true if permitted.
     */

    public static final boolean checkForProjectQ(

        final TractionSecurityManager_ security,
        final Project target,
        final Project destProj,
        final boolean publishOnSubmit) {

        return checkForProjectQ(
            security,
            target,
            destProj,
            publishOnSubmit,
            null);
    }

    /**
     * Checks if the caller can comment on the target project.
     *
     * @param security          the security manager to query.
     * @param target            the target project.
     * @param destProj          the destination project.
     * @param publishOnSubmit   true if the comment will be published immediately.
     * @param availableDestProjs an optional collection to which the projects available
     *                           as comment destinations are added.
     *
     * @return true if permitted.
     */

    public static final boolean checkForProjectQ(

        final TractionSecurityManager_ security,
        final Project target,
        final Project destProj,
        final boolean publishOnSubmit,
        final Collection<Project> availableDestProjs) {

        // No entry is given, so getStatus skips the entry read, erased and published checks.
        return checkQ(
            security,
            null,
            target,
            destProj,
            publishOnSubmit,
            availableDestProjs);
    }

    private static final boolean checkQ(

        final TractionSecurityManager_ security,
        final TractionId target,
        final Project targetProj,
        final Project destProj,
        final boolean publishOnSubmit,
        final Collection<Project> availableDestProjs) {

        // A fresh instance per call, because getStatus writes requiredModerationProj and an
        // instance is not meant to be shared between checks.
        return getInstance(
                security,
                target,
                targetProj,
                destProj,
                publishOnSubmit)
            .getStatus(availableDestProjs)
            .isAllowed();
    }

    /**
     * Throws an exception if the caller cannot comment on the target entry.
     *
     * @param security          the security manager to query.
     * @param target            the target entry.
     * @param destProj          the destination project.
     * @param publishOnSubmit   true if the comment will be published immediately.
     *
     * @throws AuthenticationException if comment permission is denied.
     * @throws MessageException if comment permission is denied in a non-security manner.
     */

    public static final void checkForEntryX(

        final TractionSecurityManager_ security,
        final TractionId target,
        final Project destProj,
        final boolean publishOnSubmit)
        throws
            AuthenticationException,
            MessageException {

        checkForEntryX(
            security,
            target,
            destProj,
            publishOnSubmit,
            null);
    }

    /**
     * Throws an exception if the caller cannot comment on the target entry.
     *
     * @param security          the security manager to query.
     * @param target            the target entry.
     * @param destProj          the destination project.
     * @param publishOnSubmit   true if the comment will be published immediately.
     * @param availableDestProjs an optional collection to which the projects available
     *                           as comment destinations are added.
     *
     * @throws AuthenticationException if comment permission is denied.
     * @throws MessageException if comment permission is denied in a non-security manner.
     */

    public static final void checkForEntryX(

        final TractionSecurityManager_ security,
        final TractionId target,
        final Project destProj,
        final boolean publishOnSubmit,
        final Collection<Project> availableDestProjs)
        throws
            AuthenticationException,
            MessageException {

        checkX(
            security,
            target,
            TractionId_.getProject(target),
            destProj,
            publishOnSubmit,
            availableDestProjs);
    }

    /**
     * Throws an exception if the caller cannot comment on the target project.
     *
     * @param security          the security manager to query.
     * @param target            the target project.
     * @param destProj          the destination project.
     * @param publishOnSubmit   true if the comment will be published immediately.
     *
     * @throws AuthenticationException if comment permission is denied.
     * @throws MessageException if comment permission is denied in a non-security manner.
     */

    public static final void checkForProjectX(

        final TractionSecurityManager_ security,
        final Project target,
        final Project destProj,
        final boolean publishOnSubmit)
        throws
            AuthenticationException,
            MessageException {

        checkForProjectX(
            security,
            target,
            destProj,
            publishOnSubmit,
            null);
    }

    /**
     * Throws an exception if the caller cannot comment on the target project.
     *
     * @param security          the security manager to query.
     * @param target            the target project.
     * @param destProj          the destination project.
     * @param publishOnSubmit   true if the comment will be published immediately.
     * @param availableDestProjs an optional collection to which the projects available
     *                           as comment destinations are added.
     *
     * @throws AuthenticationException if comment permission is denied.
     * @throws MessageException if comment permission is denied in a non-security manner.
     */

    public static final void checkForProjectX(

        final TractionSecurityManager_ security,
        final Project target,
        final Project destProj,
        final boolean publishOnSubmit,
        final Collection<Project> availableDestProjs)
        throws
            AuthenticationException,
            MessageException {

        checkX(
            security,
            null,
            target,
            destProj,
            publishOnSubmit,
            availableDestProjs);
    }

    private static final void checkX(

        final TractionSecurityManager_ security,
        final TractionId target,
        final Project targetProj,
        final Project destProj,
        final boolean publishOnSubmit,
        final Collection<Project> availableDestProjs)
        throws
            AuthenticationException,
            MessageException {

        // Kept in a local so that requiredModerationProj, filled in by getStatus, can be passed on
        // to throwException.
        final CommentPermission perm = getInstance(
            security,
            target,
            targetProj,
            destProj,
            publishOnSubmit);

        // throwException returns quietly for ALLOWED, so a permitted check ends here without
        // effect.
        perm
            .getStatus(availableDestProjs)
            .throwException(
                security.getUser(),
                target,
                targetProj,
                destProj,
                perm.requiredModerationProj);
    }

    /**
     * Retrieves an instance of this permission checker.
     *
     * @param security          the security manager to query.
     * @param target            the target entry (or null for projects).
     * @param targetProj        the target project.
     * @param destProj          the destination project.
     * @param publishOnSubmit   true if the comment will be published immediately.
     *
     * @return the comment permission checker.
     */

    public static final CommentPermission getInstance(

        final TractionSecurityManager_ security,
        final TractionId target,
        final Project targetProj,
        final Project destProj,
        final boolean publishOnSubmit) {

        return new CommentPermission(
            security,
            target,
            targetProj,
            destProj,
            publishOnSubmit);
    }

    /**
     * Checks if at least one active project matches the given filter.
     *
     * @param matcher           the filter for active projects.
     * @param availableDestProjs an optional collection to which the matching projects are added.
     *
     * @return true if at least one matching project was found (or added to the collection).
     */

    public static final boolean canFindAtLeastOneActiveProject(
        final Predicate<? super Project> matcher,
        final Collection<Project> availableDestProjs) {

        // Filtering is lazy; matcher runs only as the stream is consumed below, and the stream is
        // consumed once on either branch.
        final Stream<? extends Project_> active = Engine.atoms
            .getProjects(ActiveStatusFilter.ACTIVE)
            .stream()
            .filter(matcher);

        // With no collection to fill, stop at the first match instead of testing every active
        // project.
        if (availableDestProjs == null) {
            if (active.findAny().isPresent()) {
                return true;
            }

            return false;
        }

        // Growth is measured instead of counting matches, so a Set that already held a matching
        // project reports no growth and yields false. Example: size 2 before, 2 after, result
        // false.
        final int size = availableDestProjs.size();

        active.forEach(availableDestProjs::add);

        if (availableDestProjs.size() > size) {
            return true;
        }

        return false;
    }

    /**
     * Retrieves the status (disallowed or allowed) of this permission.
     *
     * @return the status of this permission.
     */

    public final CommentPermissionStatus getStatus() {

        return this.getStatus(null);
    }

    /**
     * Retrieves the status (disallowed or allowed) of this permission.
     *
     * @param availableDestProjs an optional collection to which the projects available
     *                           as comment destinations are added.
     *
     * @return the status of this permission.
     */

    public final CommentPermissionStatus getStatus(
        final Collection<Project> availableDestProjs) {

        //==========================================
        // Is there a target project?
        //==========================================

        if (this.targetProj == null) {

            return this.getStatusForNoTargetProject(
                availableDestProjs);
        }

        // A target project the caller cannot access is refused before any entry lookup, so the
        // reply does not show whether the entry exists.
        if (!this.security.checkAccessQ(this.targetProj)) {

            return CommentPermissionStatus.INVALID_OR_INVISIBLE_TARGET_PROJECT;
        }

        //===================================
        // Does the user have read access?
        //===================================

        if (this.target != null) {

            // getEntryInfo throws EntryOutOfRangeException for an unknown id; the catch below
            // turns that into a status.
            try {
                final EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo = Engine
                    .meta
                    .getEntryInfo(
                        this.target.getFqid());

                // Read access is checked before erased or unpublished, so a caller who cannot read
                // the entry learns nothing about its state.
                if (!this.security.checkReadQ(
                    this.target,
                    PermissionsTestModerationMode.PERMISSION)) {

                    return CommentPermissionStatus.INVISIBLE_TARGET_ENTRY;
                }

                if (entryInfo.isErased()) {

                    return CommentPermissionStatus.TARGET_ERASED;
                }

                if (!entryInfo.hasPublishedVersion() && this.publishOnSubmit) {

                    return CommentPermissionStatus.TARGET_NOT_PUBLISHED;
                }

            } catch (final EntryOutOfRangeException xcp) {

                // Only a caller who can read the project is told the entry does not exist; anyone
                // else gets the same status as for an entry they may not see.
                if (this.security.checkReadQ(this.target.getProject())) {

                    return CommentPermissionStatus.NO_SUCH_TARGET_ENTRY;
                }

                return CommentPermissionStatus.INVISIBLE_TARGET_ENTRY;
            }
        }

        //================================
        // Is there a moderation option?
        //================================

        final ProjectDataInterpreter projData = ((Project_)this
            .targetProj)
            .getProjectDataInterpreter();

        // Moderation overrides the requested destination: once set, the destination checks below
        // never run and only the moderation project can be a destination.
        if (projData.getCommentsOnlyToModeration()) {

            this.requiredModerationProj = projData.getDefaultProjectForComments();

            return this.getStatusForRequiredModerationProject(
                availableDestProjs);
        }

        //===========================
        // Is there a destination?
        //===========================

        if (this.destProj != null) {

            return this.getStatusForDestinationProject();
        }

        return this.getStatusForNoDestinationProject(
            availableDestProjs);
    }

    /**
     * Used when no destination was named; succeeds when the user may comment in at least one
     * active project, collecting those projects if asked.
     */
    private final CommentPermissionStatus getStatusForNoDestinationProject(
        final Collection<Project> availableDestProjs) {

        if (this.canFindAtLeastOneActiveProject(
            availableDestProjs)) {

            // Sorts only if the caller handed in a list; other collection types are left as
            // filled.
            CollectionsUtil.sortIfList(availableDestProjs);

            return CommentPermissionStatus.ALLOWED;
        }

        return CommentPermissionStatus.NO_COMMENT_PERMISSION_IN_ANY_ACTIVE_PROJECTS;
    }

    /**
     * Without a target project there are no moderation rules, so only the destination, or failing
     * that any active project, decides.
     */
    private final CommentPermissionStatus getStatusForNoTargetProject(
        final Collection<Project> availableDestProjs) {

        if (this.destProj != null) {

            return this.getStatusForDestinationProject();
        }

        return this.getStatusForNoDestinationProject(
            availableDestProjs);
    }

    /**
     * Order fixes which refusal is reported: access first, then comment permission, then active
     * state, so an inactive project the user may not see reports access denied.
     */
    private final CommentPermissionStatus getStatusForDestinationProject() {

        if (!this.security.checkAccessQ(this.destProj)) {

            return CommentPermissionStatus.INVALID_OR_INVISIBLE_DESTINATION_PROJECT;
        }

        if (!this.canComment(this.destProj)) {

            return CommentPermissionStatus.NO_COMMENT_PERMISSION_IN_DESTINATION_PROJECT;
        }

        if (!this.destProj.isActive()) {

            return CommentPermissionStatus.INACTIVE_DESTINATION_PROJECT;
        }

        return CommentPermissionStatus.ALLOWED;
    }

    /**
     * A destination other than the moderation project is always refused; the four results differ
     * only in which of the two projects the caller can see, so the message does not name a hidden
     * one.
     */
    private final CommentPermissionStatus getStatusForRequiredModerationProject(
        final Collection<Project> availableDestProjs) {

        final boolean moderationProjAccess = this.security
            .checkAccessQ(
                this.requiredModerationProj);

        if (this.destProj != null &&
            !this.destProj.equals(this.requiredModerationProj)) {

            final boolean destProjAccess = this.security.checkAccessQ(
                this.destProj);

            if (moderationProjAccess) {
                if (destProjAccess) {

                    return CommentPermissionStatus.COMMENTS_TO_MODERATION_PROJECT_ONLY;
                }

                return CommentPermissionStatus.COMMENTS_TO_MODERATION_PROJECT_ONLY_INVALID_OR_INVISIBLE_DESTINATION;
            }

            if (destProjAccess) {

                return CommentPermissionStatus.COMMENTS_TO_INACCESSBILE_MODERATION_PROJECT_ONLY;
            }

            return CommentPermissionStatus.COMMENTS_TO_INACCESSBILE_MODERATION_PROJECT_ONLY_INVALID_OR_INVISIBLE_DESTINATION;
        }

        // From here the destination is null or equals the moderation project.
        if (!moderationProjAccess) {

            return CommentPermissionStatus.INVISIBLE_MODERATION_PROJECT;
        }

        if (!this.requiredModerationProj.isActive()) {
            // The self and other variants differ only in the message shown, depending on whether
            // the project moderates its own comments.
            if (this.requiredModerationProj.equals(this.targetProj)) {

                return CommentPermissionStatus.INACTIVE_PROJECT_SELF_MODERATION;
            }

            return CommentPermissionStatus.INACTIVE_PROJECT_OTHER_MODERATION;
        }

        if (this.security.checkPermissionQ(
            this.requiredModerationProj,
            Permission.COMMENT)) {

            // The moderation project is the only destination offered, so no search of other active
            // projects is done.
            if (availableDestProjs != null) {
                availableDestProjs.add(
                    this.requiredModerationProj);
            }

            return CommentPermissionStatus.ALLOWED;
        }

        if (this.requiredModerationProj.equals(this.targetProj)) {

            return CommentPermissionStatus.NO_COMMENT_PERMISSION_IN_SELF_MODERATION_PROJECT;
        }

        return CommentPermissionStatus.NO_COMMENT_PERMISSION_IN_OTHER_MODERATION_PROJECT;
    }

    /**
     * The predicate is this instance's comment check, so availableDestProjs gains only projects
     * where the caller holds COMMENT permission.
     */
    private final boolean canFindAtLeastOneActiveProject(final Collection<Project> availableDestProjs) {

        return canFindAtLeastOneActiveProject(
            this::canComment,
            availableDestProjs);
    }

    private final boolean canComment(final Project project) {

        if (this.security.checkPermissionQ(project, Permission.COMMENT)) {

            return true;
        }

        return false;
    }
}
