/*
 * Names each outcome of the comment-by-email permission check made in CommentByEmailPermission and
 * turns a refusal into the exception callers see. isAllowed is true only for ALLOWED, and
 * throwException returns at once for it. For any other status, throwException consults
 * getLoginException first and getOtherException second, throwing the first non-null result.
 * Checked case by case, the two switches cover disjoint statuses and together cover every status
 * except ALLOWED, so each refusal yields exactly one exception. Access and permission refusals
 * become authentication failures; content and configuration problems become runtime exceptions.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;

import core.traction.sdk.util.SecurityExceptionUtil;

import tsi.auth.LoginException;
import tsi.auth.LoginExceptionUtil;

/**
 * CommentByEmailPermission replaces a more specific status with
 * INVALID_OR_INVISIBLE_DESTINATION_PROJECT when the caller cannot access the project, or is not a
 * server admin, so that the detail stays hidden.
 */
public enum CommentByEmailPermissionStatus {
    ALLOWED,
    INVALID_OR_INVISIBLE_TARGET_PROJECT,
    INVISIBLE_TARGET_ENTRY,
    INVISIBLE_MODERATION_PROJECT,
    INVALID_OR_INVISIBLE_DESTINATION_PROJECT,
    NO_AUTHOR_BY_EMAIL_AND_COMMENT_PERMISSIONS_IN_ANY_ACTIVE_PROJECTS,
    NO_AUTHOR_BY_EMAIL_PERMISSION_IN_DESTINATION_PROJECT,
    NO_COMMENT_PERMISSION_IN_DESTINATION_PROJECT,
    NO_COMMENT_PERMISSION_IN_SELF_MODERATION_PROJECT,
    NO_COMMENT_PERMISSION_IN_OTHER_MODERATION_PROJECT,
    TARGET_NOT_PUBLISHED,
    TARGET_ERASED,
    NO_SUCH_TARGET_ENTRY,
    COMMENTS_TO_MODERATION_PROJECT_ONLY,
    COMMENTS_TO_MODERATION_PROJECT_ONLY_INVALID_OR_INVISIBLE_DESTINATION,
    COMMENTS_TO_INACCESSBILE_MODERATION_PROJECT_ONLY,
    COMMENTS_TO_INACCESSBILE_MODERATION_PROJECT_ONLY_INVALID_OR_INVISIBLE_DESTINATION,
    INACTIVE_PROJECT_SELF_MODERATION,
    INACTIVE_PROJECT_OTHER_MODERATION,
    READ_ONLY_PROJECT_SELF_MODERATION,
    READ_ONLY_PROJECT_OTHER_MODERATION,
    READ_ONLY_DESTINATION_PROJECT,
    INACTIVE_DESTINATION_PROJECT;

    public final boolean isAllowed() {
        if (this == ALLOWED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The arguments only feed exception text: user supplies the default login for authentication
     * failures, and the other values are read only by the cases that name them. Several cases call
     * getDisplayName on targetProj, destination or moderationProj, so those projects must be
     * non-null for any status that reads them; for example, COMMENTS_TO_MODERATION_PROJECT_ONLY
     * reads all three.
     */
    public final void throwException(User user, TractionId target,
            Project targetProj, Project destination, Project moderationProj)
            throws AuthenticationException, TractionRuntimeException {
        if (isAllowed()) {
            // no exceptions for permission allowed
            return;
        }

        // A status mapped here is wrapped by SecurityExceptionUtil.authenticationException and
        // thrown, so getOtherException never runs for it.
        LoginException loginXcp = getLoginException(user, target, targetProj, destination, moderationProj);
        if (loginXcp != null) {
            throw SecurityExceptionUtil.authenticationException(loginXcp);
        }

        // Only the remaining statuses reach this point, and each of them has a case in
        // getOtherException, so this throw happens for all of them.
        TractionRuntimeException otherXcp = getOtherException(user, target, targetProj, destination, moderationProj);
        if (otherXcp != null) {
            throw otherXcp;
        }
    }

    /**
     * Builds each LoginException from the user's default login. The two destination-permission
     * statuses share one exception that names targetProj and destination, so it does not say which
     * permission is missing.
     */
    private final LoginException getLoginException(User user, TractionId target,
            Project targetProj, Project destination, Project moderationProj) {
        switch (this) {
        case INVALID_OR_INVISIBLE_TARGET_PROJECT:
            return LoginExceptionUtil.commentByEmailNotPermittedCommentTargetProjectAccessDeniedException(SecurityExceptionUtil.getDefaultLogin(user));
        case INVISIBLE_TARGET_ENTRY:
            return LoginExceptionUtil.entryAccessDeniedException(SecurityExceptionUtil.getDefaultLogin(user), target);
        case INVISIBLE_MODERATION_PROJECT:
            return LoginExceptionUtil.commentByEmailNotPermittedRequiredModerationProjectAccessDeniedException(SecurityExceptionUtil.getDefaultLogin(user), targetProj);
        case INVALID_OR_INVISIBLE_DESTINATION_PROJECT:
            return LoginExceptionUtil.commentByEmailNotPermittedCommentDestinationProjectAccessDeniedException(SecurityExceptionUtil.getDefaultLogin(user));
        case NO_AUTHOR_BY_EMAIL_AND_COMMENT_PERMISSIONS_IN_ANY_ACTIVE_PROJECTS:
            return LoginExceptionUtil.commentByEmailNotPermittedException(SecurityExceptionUtil.getDefaultLogin(user));
        case NO_AUTHOR_BY_EMAIL_PERMISSION_IN_DESTINATION_PROJECT:
        case NO_COMMENT_PERMISSION_IN_DESTINATION_PROJECT:
            return LoginExceptionUtil.commentByEmailNotPermittedInDestinationProjectException(SecurityExceptionUtil.getDefaultLogin(user), targetProj, destination);
        case NO_COMMENT_PERMISSION_IN_SELF_MODERATION_PROJECT:
            return LoginExceptionUtil.commentByEmailNotPermittedInRequiredSelfModerationProjectException(SecurityExceptionUtil.getDefaultLogin(user), targetProj);
        case NO_COMMENT_PERMISSION_IN_OTHER_MODERATION_PROJECT:
            return LoginExceptionUtil.commentByEmailNotPermittedInRequiredModerationProjectException(SecurityExceptionUtil.getDefaultLogin(user), targetProj, moderationProj);
        // ALLOWED and every status handled by getOtherException land here; returning null makes
        // throwException try that method next.
        default:
            // no login exception generated
            return null;
        }
    }

    /**
     * Most cases build a friendly message from an i18n core key, filled with the project display
     * names that the case reads.
     */
    private final TractionRuntimeException getOtherException(User user, TractionId target,
            Project targetProj, Project destination, Project moderationProj) {
        switch (this) {
        case TARGET_NOT_PUBLISHED:
            return SecurityExceptionUtil.unpublishedCommentTargetException(target);
        case TARGET_ERASED:
            return SecurityExceptionUtil.erasedCommentTargetException(target);
        case NO_SUCH_TARGET_ENTRY:
            return SecurityExceptionUtil.noSuchEntryException(target);
        // Reached when the target project accepts comments only through its moderation project and
        // the caller named some other destination that it can access; the message names the
        // target, the destination and the moderation project.
        case COMMENTS_TO_MODERATION_PROJECT_ONLY:
            return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core("TSM_comment_moderation_proj_only",
                            new String[] { targetProj.getDisplayName(), destination.getDisplayName(), moderationProj.getDisplayName() }));
        case COMMENTS_TO_MODERATION_PROJECT_ONLY_INVALID_OR_INVISIBLE_DESTINATION:
            return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core("TSM_comment_moderation_proj_only_without_destination",
                            new String[] { targetProj.getDisplayName(), moderationProj.getDisplayName() }));
        case COMMENTS_TO_INACCESSBILE_MODERATION_PROJECT_ONLY:
            return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core("TSM_comment_inaccessible_moderation_proj_only",
                            new String[] { targetProj.getDisplayName(), destination.getDisplayName() }));
        case COMMENTS_TO_INACCESSBILE_MODERATION_PROJECT_ONLY_INVALID_OR_INVISIBLE_DESTINATION:
            return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core("TSM_comment_inaccessible_moderation_proj_only_without_destination",
                            new String[] { targetProj.getDisplayName() }));
        // CommentByEmailPermission returns this status only when the moderation project equals
        // targetProj, so the name shown is that of the target's own project.
        case INACTIVE_PROJECT_SELF_MODERATION:
            return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core("TSM_comment_self_moderation_inactive",
                            new String[] { moderationProj.getDisplayName()}));
        case INACTIVE_PROJECT_OTHER_MODERATION:
            return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core("TSM_comment_other_moderation_inactive",
                            new String[] { targetProj.getDisplayName(), moderationProj.getDisplayName()}));
        case READ_ONLY_PROJECT_SELF_MODERATION:
            return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core("TSM_comment_self_moderation_read_only",
                            new String[] { targetProj.getDisplayName()}));
        case READ_ONLY_PROJECT_OTHER_MODERATION:
            return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core("TSM_comment_other_moderation_read_only",
                            new String[] { targetProj.getDisplayName(), moderationProj.getDisplayName()}));
        case READ_ONLY_DESTINATION_PROJECT:
            return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core("TSM_comment_destination_project_read_only",
                            new String[] { destination.getDisplayName()}));
        case INACTIVE_DESTINATION_PROJECT:
            return SecurityExceptionUtil.commentDestinationProjectInactiveException(destination);
        // ALLOWED and the statuses handled by getLoginException land here.
        default:
            // no other exception generated
            return null;
        }
    }
}
