package tsi.sdk.data.entry;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;

/**
 * The minimal information needed to handle a target for an operation in the editor.
 *
 *
 */
public interface Target {
    /**
     * Obtains the target entry identifier.
     *
     * @return The target identifier.
     */
    TractionId getId();

    /**
     * Reports if the security checks for the exact entry should be used.
     *
     * @return When true, the exact-entry security checks are used.
     */
    boolean useExact();

    /**
     * Checks if the target entry can be edited by the combination of context,
     * target and entry class.
     *
     * @param context     Used to acquire information about security.
     * @param project     The target project for the operation.
     * @param entryClass  The class that will provide editor information.
     *
     * @return Success of the check.
     */
    default boolean canEdit(Context context, Project project, EntryClass entryClass) {
        // Check broad (permissions) security first - fast checks
        if(useExact()) {
            // Simple entry edit
            if(!context.getSecurityManager().checkEditExactQ(getId())) {
                // With exact checks the entry-specific permission decides, and the broader check
                // is skipped.
                return false;
            }
        }
        else if(!context.getSecurityManager().checkEditQ(getId())) {
            return false;
        }

        // Check self declared capabilities - medium checks
        return entryClass.canEdit(context, getId());
    }

    /**
     * Checks if an entry of the given class, related to the target, can be
     * created in the given project.
     *
     * @param context     Used to acquire information about security.
     * @param project     The target project for the operation.
     * @param entryClass  The class that will provide editor information.
     *
     * @return Success of the check.
     */
    default boolean canCreateRelated(Context context, Project project, EntryClass entryClass) {
        // Check broad (permissions) security first - fast checks
        if(!context.getSecurityManager().checkAuthorQ(project)) {
            return false;
        }

        // Must be able to read contents in post mode
        if(!context.getSecurityManager().checkReadInModeQ(getId())) {
            return false;
        }

        // Check self declared capabilities - medium checks
        if(!entryClass.canAuthor(context, project)) {
            return false;
        }

        return true;
    }

    /**
     * Checks if the target can be commented on with an entry of the given class
     * in the given project.
     *
     * @param context     Used to acquire information about security.
     * @param project     The target project for the operation.
     * @param entryClass  The class that will provide editor information.
     *
     * @return Success of the check.
     */
    default boolean canComment(Context context, Project project, EntryClass entryClass) {
        // Check broad (permissions) security first - fast checks
        if(!context.getSecurityManager().checkCommentQ(getId(), project)) {
            return false;
        }

        // Check self declared capabilities - medium checks
        if(!entryClass.canComment(context, getId(), project)) {
            return false;
        }

        return true;
    }

    /**
     * Checks if the target can be replied to by email with an entry of the
     * given class in the given project.
     *
     * @param context     Used to acquire information about security.
     * @param project     The target project for the operation.
     * @param entryClass  The class that will provide editor information.
     *
     * @return Success of the check.
     */
    default boolean canEmailReply(Context context, Project project, EntryClass entryClass) {
        // Check broad (permissions) security first - fast checks
        if(!context.getSecurityManager().checkCommentQ(getId(), project)) {
            return false;
        }

        // Check self declared capabilities - medium checks
        if(!entryClass.canComment(context, getId(), project)) {
            return false;
        }

        return true;
    }

    /**
     * Checks if the target entry can be deleted by the instance's user.
     *
     * @param context   Used to acquire information about security.
     *
     * @return Success of the check.
     */
    default boolean canDelete(Context context) {
        // Check broad (permissions) security first - fast checks
        if(useExact()) {
            // Simple entry edit
            return context.getSecurityManager().checkEraseExactQ(getId());
        }

        return context.getSecurityManager().checkEraseAllQ(getId());
    }

    /**
     * Checks if the target entry can be moved to the given project by the
     * instance's user.
     *
     * @param context     Used to acquire information about security.
     * @param project     The target project for the operation.
     * @param entryClass  The class that will provide editor information.
     *
     * @return Success of the check.
     */
    default boolean canMove(Context context, Project project, EntryClass entryClass) {
        // Check broad (permissions) security first - fast checks
        if(!context.getSecurityManager().checkMoveQ(getId(), project)) {
            return false;
        }

        // Check self declared capabilities - medium checks
        if(!entryClass.canAuthor(context, project)) {
            return false;
        }

        return true;
    }
}
