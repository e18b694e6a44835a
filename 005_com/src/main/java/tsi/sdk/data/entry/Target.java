package tsi.sdk.data.entry;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;

/**
 * The Target interface specifies a target entry for an operation.
 */

public interface Target {

    /**
     * The getId function must return a non-null TractionId representing the target entry.
     */

    public abstract TractionId getId();

    /**
     * The useExact function must return whether the operation will be targeted to the specific entry or any revision of the page.
     */

    public abstract boolean useExact();

    /**
     * The canEdit function must return whether the user has permission to edit the targeted entry.
     *
     * @param context      the context to evaluate this question in
     * @param project      the project the user is editing
     * @param resultEntity the result entity in the given project
     *
     * @return whether the user has permission to edit the target entry
     *
     */

    public default boolean canEdit(Context context, Project project, EntryClass resultEntity) {
        // Exact targets need rights on that one revision; otherwise rights on the page in general
        // are checked.
        if (useExact()) {
            if (!context.getSecurityManager().checkEditExactQ(getId())) {
                return false;
            }
        } else {
            if (!context.getSecurityManager().checkEditQ(getId())) {
                return false;
            }
        }

        // user must have permission to edit an entity of the given result entity type
        return resultEntity.canEdit(context, getId());
    }

    /**
     * The canCreateRelated function must return whether the user has permission to create an entry related to the target entry, but which will not be an edit of that entry.
     *
     * @param context      the context to evaluate this question in
     * @param project      the project the user is creating the related entry in
     * @param resultEntity the result entity in the given project
     *
     * @return whether the user has permission to create related entries of the given entity in the given project
     *
     */

    public default boolean canCreateRelated(Context context, Project project, EntryClass resultEntity) {
        // user must have author access to the project and read access to the target entry
        if (!(context.getSecurityManager().checkAuthorQ(project) && context.getSecurityManager().checkReadQ(getId()))) {
            // Fails on either missing author access to the project or missing read access to the
            // target.
            return false;
        }

        // user must have permission to create an entity of the given result entity type
        return resultEntity.canAuthor(context, project);
    }

    /**
     * The canComment function must return whether the user has permission to comment on the target entry.
     *
     * @param context    the context to evaluate this question in
     * @param project     the blog the user is commenting on
     * @param resultEntity the result entity in the given project
     *
     * @return whether the user has permission to comment back to the given entry in the given project
     *
     */

    public default boolean canComment(Context context, Project project, EntryClass resultEntity) {
        // user must have commenting access to the target entry w.r.t. the project
        if (!context.getSecurityManager().checkCommentQ(getId(), project)) {
            // Email replies use this same comment check, so both operations are granted to the
            // same users.
            return false;
        }

        // user must have permission to create a comment entity of the given result entity type
        return resultEntity.canComment(context, getId(), project);
    }

    /**
     * The canEmailReply function must return whether the user has permission to email reply to the target entry.
     *
     * @param context    the context to evaluate this question in
     * @param project     the blog the user is commenting on
     * @param resultEntity the result entity in the given project
     *
     * @return whether the user has permission to comment back to the given entry in the given project
     *
     */

    public default boolean canEmailReply(Context context, Project project, EntryClass resultEntity) {
        // user must have commenting access to the target entry w.r.t. the project
        if (!context.getSecurityManager().checkCommentQ(getId(), project)) {
            return false;
        }

        // user must have permission to create a comment entity of the given result entity type
        return resultEntity.canComment(context, getId(), project);
    }

    /**
     * The canDelete function must return whether the user has permission to delete the target entry.
     *
     * @param context the context to evaluate this question in
     *
     * @return whether the user has permission to delete the target entry
     *
     */

    public default boolean canDelete(Context context) {
        if (useExact()) {
            // Exact targets erase one revision; otherwise the erase covers all revisions, and the
            // check matches that.
            return context.getSecurityManager().checkEraseExactQ(getId());
        } else {
            return context.getSecurityManager().checkEraseAllQ(getId());
        }
    }

    /**
     * The canMove function must return whether the user has permission to move the target entry.
     *
     * @param context      the context to evaluate this question in
     * @param project      the project the user is moving the entry to
     * @param resultEntity the result entity in the given project
     *
     * @return whether the user has permission to move the target entry to the given project
     *
     */
    public default boolean canMove(Context context, Project project, EntryClass resultEntity) {
        // user must have move access to the target
        if (!context.getSecurityManager().checkMoveQ(getId(), project)) {
            // Moving also creates an entry in the destination, so author rights for the result
            // class are needed too.
            return false;
        }

        // user must have permission to create an entity of the given result entity type
        return resultEntity.canAuthor(context, project);

    }

}
