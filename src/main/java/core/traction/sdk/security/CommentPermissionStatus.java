/*
 * Names each outcome of a comment permission check and turns a denied outcome into the exception a
 * caller receives. isAllowed is true only for ALLOWED. throwException first asks getLoginException
 * for a login failure, which it wraps as an authentication exception. Failing that, it asks
 * getOtherException for a runtime exception, usually built from a localized message. Each of the
 * twenty-one denied values is listed in exactly one of the two switches, so that placement alone
 * decides which exception family a status raises. Nothing here looks projects up: every project or
 * entry a status's message reads must be passed in by the caller.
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
 * The possible outcomes of a comment permission check on entries and projects,
 * each mapped to the exception reported when commenting is not allowed.
 */
public enum CommentPermissionStatus {


    //===========================
    // Allowed
    //===========================

    ALLOWED (),

    //===========================
    // Denied Categories
    //===========================

    INVALID_OR_INVISIBLE_TARGET_PROJECT(),

    /**
     * Raised through the login path together with the target entry id, so the caller must pass the
     * entry's TractionId for this status.
     */
    INVISIBLE_TARGET_ENTRY(),

    INVISIBLE_MODERATION_PROJECT(),

    NO_COMMENT_PERMISSION_IN_SELF_MODERATION_PROJECT(),

    NO_COMMENT_PERMISSION_IN_OTHER_MODERATION_PROJECT(),

    NO_COMMENT_PERMISSION_IN_ANY_ACTIVE_PROJECTS(),

    INVALID_OR_INVISIBLE_DESTINATION_PROJECT(),

    NO_COMMENT_PERMISSION_IN_DESTINATION_PROJECT(),

    TARGET_NOT_PUBLISHED(),

    TARGET_ERASED(),

    NO_SUCH_TARGET_ENTRY(),

    //===========================================
    // Comments restricted to a moderation project
    // other than the requested destination.
    //===========================================

    COMMENTS_TO_MODERATION_PROJECT_ONLY(),

    /**
     * Unlike COMMENTS_TO_MODERATION_PROJECT_ONLY, its message leaves out the destination name, so
     * only targetProj and moderationProj are read.
     */
    COMMENTS_TO_MODERATION_PROJECT_ONLY_INVALID_OR_INVISIBLE_DESTINATION(),

    COMMENTS_TO_INACCESSBILE_MODERATION_PROJECT_ONLY(),

    /**
     * Its message names only the target project, so this is the one moderation status that reads
     * neither destination nor moderationProj.
     */
    COMMENTS_TO_INACCESSBILE_MODERATION_PROJECT_ONLY_INVALID_OR_INVISIBLE_DESTINATION(),

    //===========================================
    // Inactive and read-only project categories
    //===========================================

    INACTIVE_PROJECT_SELF_MODERATION(),

    INACTIVE_PROJECT_OTHER_MODERATION(),

    /**
     * Its message shows the target project's name, whereas INACTIVE_PROJECT_SELF_MODERATION shows
     * the moderation project's name.
     */
    READ_ONLY_PROJECT_SELF_MODERATION(),

    READ_ONLY_PROJECT_OTHER_MODERATION(),

    READ_ONLY_DESTINATION_PROJECT(),

    INACTIVE_DESTINATION_PROJECT(),

    ;

    public final boolean isAllowed() {

        return this == ALLOWED;
    }

    /**
     * Returns normally for ALLOWED and otherwise throws. The login switch is consulted first, so a
     * status it lists becomes an AuthenticationException and never reaches getOtherException.
     * Example: INVISIBLE_TARGET_ENTRY yields a login exception built from the user's default login
     * and the target, and that exception is rethrown through
     * SecurityExceptionUtil.authenticationException.
     */
    public final void throwException(
            final User user,
            final TractionId target,
            final Project targetProj,
            final Project destination,
            final Project moderationProj)
            throws
                AuthenticationException,
                TractionRuntimeException {

        if (this.isAllowed()) {

            return;
        }

        final LoginException loginXcp = this.getLoginException(
            user,
            target,
            targetProj,
            destination,
            moderationProj);

        if (loginXcp != null) {
            throw SecurityExceptionUtil.authenticationException(
                loginXcp);
        }

        final TractionRuntimeException otherXcp = this.getOtherException(
            user,
            target,
            targetProj,
            destination,
            moderationProj);

        if (otherXcp != null) {
            throw otherXcp;
        }
    }

    /**
     * Builds the login-level failure for denials about visibility or the COMMENT permission. Every
     * case starts from the user's default login. Statuses handled by getOtherException, and
     * ALLOWED, reach the default branch and get null.
     */
    private final LoginException getLoginException(
        final User user,
        final TractionId target,
        final Project targetProj,
        final Project destination,
        final Project moderationProj) {

        switch(this) {

            case INVALID_OR_INVISIBLE_TARGET_PROJECT :

                return LoginExceptionUtil.commentNotPermittedCommentTargetProjectAccessDeniedException(
                    SecurityExceptionUtil.getDefaultLogin(
                        user));

            case INVISIBLE_TARGET_ENTRY :

                return LoginExceptionUtil.entryAccessDeniedException(
                    SecurityExceptionUtil.getDefaultLogin(
                        user),
                    target);

            case INVISIBLE_MODERATION_PROJECT :

                return LoginExceptionUtil.commentNotPermittedRequiredModerationProjectAccessDeniedException(
                    SecurityExceptionUtil.getDefaultLogin(
                        user),
                    targetProj);

            case NO_COMMENT_PERMISSION_IN_SELF_MODERATION_PROJECT :

                return LoginExceptionUtil.commentNotPermittedInRequiredSelfModerationProjectException(
                    SecurityExceptionUtil.getDefaultLogin(
                        user),
                    targetProj);

            // The only login case that reads moderationProj; its exception names both the target
            // project and the required moderation project.
            case NO_COMMENT_PERMISSION_IN_OTHER_MODERATION_PROJECT :

                return LoginExceptionUtil.commentNotPermittedInRequiredModerationProjectException(
                    SecurityExceptionUtil.getDefaultLogin(
                        user),
                    targetProj,
                    moderationProj);

            // The one login status raised without any project, matching the case where no active
            // project allows the caller to comment.
            case NO_COMMENT_PERMISSION_IN_ANY_ACTIVE_PROJECTS :

                return LoginExceptionUtil.commentNotPermittedException(
                    SecurityExceptionUtil.getDefaultLogin(
                        user));

            case INVALID_OR_INVISIBLE_DESTINATION_PROJECT :

                return LoginExceptionUtil.commentNotPermittedCommentDestinationProjectAccessDeniedException(
                    SecurityExceptionUtil.getDefaultLogin(
                        user));

            case NO_COMMENT_PERMISSION_IN_DESTINATION_PROJECT :

                return LoginExceptionUtil.commentNotPermittedInDestinationProjectException(
                    SecurityExceptionUtil.getDefaultLogin(
                        user),
                    targetProj,
                    destination);

        default:

            break;
        }

        return null;
    }

    /**
     * Builds non-login failures. Entry-state problems (unpublished, erased or missing target) come
     * from dedicated SecurityExceptionUtil factories. Moderation, inactive and read-only
     * conditions become friendly exceptions carrying an i18n.core message, whose string array
     * supplies the display names that message shows.
     */
    private final TractionRuntimeException getOtherException(
        final User user,
        final TractionId target,
        final Project targetProj,
        final Project destination,
        final Project moderationProj) {

        // There is no default branch: ALLOWED and the login statuses match no case and reach the
        // final return null.
        switch(this) {

            case TARGET_NOT_PUBLISHED :

                return SecurityExceptionUtil.unpublishedCommentTargetException(target);

            case TARGET_ERASED :

                return SecurityExceptionUtil.erasedCommentTargetException(target);

            case NO_SUCH_TARGET_ENTRY :

                return SecurityExceptionUtil.noSuchEntryException(target);

            // Needs all three projects non-null, because the message array holds the target,
            // requested destination and moderation project names in that order.
            case COMMENTS_TO_MODERATION_PROJECT_ONLY :

                return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core(
                    "TSM_comment_moderation_proj_only",

                    new String[] {
                    targetProj.getDisplayName(),
                    destination.getDisplayName(),
                    moderationProj.getDisplayName()}));

            case COMMENTS_TO_MODERATION_PROJECT_ONLY_INVALID_OR_INVISIBLE_DESTINATION :

                 return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core(
                    "TSM_comment_moderation_proj_only_without_destination",

                    new String[] {
                    targetProj.getDisplayName(),
                    moderationProj.getDisplayName()}));

            case COMMENTS_TO_INACCESSBILE_MODERATION_PROJECT_ONLY :

                 return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core(
                     "TSM_comment_inaccessible_moderation_proj_only",

                    new String[] {
                    targetProj.getDisplayName(),
                    destination.getDisplayName()}));

            case COMMENTS_TO_INACCESSBILE_MODERATION_PROJECT_ONLY_INVALID_OR_INVISIBLE_DESTINATION :

                 return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core(
                    "TSM_comment_inaccessible_moderation_proj_only_without_destination",

                    new String[] {
                    targetProj.getDisplayName()}));

            // CommentPermission returns this when the inactive moderation project is the target
            // project itself, so only the moderation project's name is shown.
            case INACTIVE_PROJECT_SELF_MODERATION :

                 return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core(
                    "TSM_comment_self_moderation_inactive",

                    new String[] {
                    moderationProj.getDisplayName()}));

            case INACTIVE_PROJECT_OTHER_MODERATION :

                 return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core(
                    "TSM_comment_other_moderation_inactive",

                    new String[] {
                    targetProj.getDisplayName(),
                    moderationProj.getDisplayName()}));

            case READ_ONLY_PROJECT_SELF_MODERATION :

                 return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core(
                    "TSM_comment_self_moderation_read_only",

                    new String[] {
                    targetProj.getDisplayName()}));

            case READ_ONLY_PROJECT_OTHER_MODERATION :

                 return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core(
                    "TSM_comment_other_moderation_read_only",

                    new String[] {
                    targetProj.getDisplayName(),
                    moderationProj.getDisplayName()}));

            case READ_ONLY_DESTINATION_PROJECT :

                 return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core(
                    "TSM_comment_destination_project_read_only",

                    new String[] {
                    destination.getDisplayName()}));

            // Shows only the destination's name, so destination must be non-null for this status.
            case INACTIVE_DESTINATION_PROJECT :

                 return SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    i18n.core(
                    "TSM_comment_destination_project_inactive",

                    new String[] {
                    destination.getDisplayName()}));
        }

        return null;
    }
}
