package tsi.sdk.data.entry;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;

import core.traction.sdk.edit.TemplateOptions;

import java.util.Objects;
import java.util.Set;

/**
 * A basic implementation for source operation objects. The information does
 * not include any application-specific information or handling.
 *
 *
 */
public final class SimpleEntrySourceOperation implements EntrySourceOperation {

    // ACTION FACTORIES ------------------------------------------------------

    /**
     * Creates an operation instance that assumes direct access to the original
     * entry, in a read-only mode.
     *
     * @param target Identifies the target entry.
     *
     * @return An instance for the input data.
     *
     * @see EntrySourceOperationType#EDIT_READONLY
     */
    public static final SimpleEntrySourceOperation read(Target target) {
        // A read-only operation has a target but no template.
        return new SimpleEntrySourceOperation(EntrySourceOperationType.EDIT_READONLY, target, null, null);
    }

    /**
     * Builds a new copy operation, using the given entry as template.
     *
     * @param target          The identifier and data of the entry to be copied.
     * @param templateOptions The options to apply to the template-based process.
     *
     * @return An instance for the input data.
     *
     * @see EntrySourceOperationType#COPY
     */
    public static final SimpleEntrySourceOperation copy(Target target, TemplateOptions templateOptions) {
        // A copy keeps the source only as its template; it has no operation target, so
        // cancelActivity does nothing for it.
        return new SimpleEntrySourceOperation(EntrySourceOperationType.COPY, null, target, null, templateOptions);
    }

    /**
     * Builds a new edit operation.
     *
     * @param target         The identifier or data of the edited entry.
     * @param templateTarget The identifier or data of the template entry.
     *
     * @return An instance for the input data.
     *
     * @see EntrySourceOperationType#EDIT
     */
    public static final SimpleEntrySourceOperation edit(Target target, Target templateTarget) {
        return new SimpleEntrySourceOperation(EntrySourceOperationType.EDIT, target, templateTarget, null);
    }

    /**
     * Builds a new comment operation.
     *
     * @param target          The original entry target to be commented.
     * @param templateTarget  The data of the *new* comment template.
     *
     * @return An instance for the input data.
     *
     * @see EntrySourceOperationType#COMMENT
     */
    public static final SimpleEntrySourceOperation comment(Target target, Target templateTarget) {
        return new SimpleEntrySourceOperation(EntrySourceOperationType.COMMENT, target, templateTarget, null);
    }

    /**
     * Builds a new email reply operation.
     *
     * @param target          The original entry target to be commented.
     * @param templateTarget  The data of the *new* email-comment template.
     *
     * @return An instance for the input data.
     *
     * @see EntrySourceOperationType#EMAIL_REPLY
     */
    public static final SimpleEntrySourceOperation emailReply(Target target, Target templateTarget) {
        return new SimpleEntrySourceOperation(EntrySourceOperationType.EMAIL_REPLY, target, templateTarget, null);
    }

    /**
     * Builds a new move operation, where the entry is also its own template.
     *
     * @param target          The data of the entry to be moved and deleted.
     * @param templateOptions The options to apply to the template-based process.
     *
     * @return An instance for the input data.
     *
     * @see EntrySourceOperationType#COPY_AND_DELETE
     */
    public static final SimpleEntrySourceOperation copyAndDelete(Target target, TemplateOptions templateOptions) {
        // The same target is used as both the operation target and the template.
        return new SimpleEntrySourceOperation(
                EntrySourceOperationType.COPY_AND_DELETE, target, target, null, templateOptions);
    }

    /**
     * Builds a new template operation, with no target or template.
     *
     * @return An instance for the input data.
     *
     * @see EntrySourceOperationType#TEMPLATE
     */
    public static final SimpleEntrySourceOperation templateNormal() {
        return new SimpleEntrySourceOperation(EntrySourceOperationType.TEMPLATE, null, null, null);
    }

    /**
     * Builds a new entry operation, with the default template options.
     *
     * @param templateTarget The template used to define the new entry.
     *
     * @return An instance for the input data.
     *
     * @see EntrySourceOperationType#NEW_NORMAL
     */
    public static final SimpleEntrySourceOperation defaultNew(Target templateTarget) {
        return defaultNew(templateTarget, TemplateOptions.DEFAULT);
    }

    /**
     * Builds a new entry operation.
     *
     * @param templateTarget  The template used to define the new entry.
     * @param templateOptions The options to apply to the template-based process.
     *
     * @return An instance for the input data.
     *
     * @see EntrySourceOperationType#NEW_NORMAL
     */
    public static final SimpleEntrySourceOperation defaultNew(Target templateTarget, TemplateOptions templateOptions) {
        return new SimpleEntrySourceOperation(EntrySourceOperationType.NEW_NORMAL, null, templateTarget, null, templateOptions);
    }

    /**
     * Builds a new entry operation for a named page.
     *
     * @param forwardLinkName  The name of the page to create the entry for.
     * @param templateTarget   The template used to define the new entry.
     *
     * @return An instance for the input data.
     *
     * @see EntrySourceOperationType#NEW_NAMED
     */
    public static final SimpleEntrySourceOperation newNamedPage(PageName forwardLinkName, Target templateTarget) {
        return new SimpleEntrySourceOperation(EntrySourceOperationType.NEW_NAMED, null, templateTarget, forwardLinkName);
    }

    // INSTANCE METHODS ------------------------------------------------------

    private final EntrySourceOperationType type;
    private final Target operationTarget;
    private final Target templateTarget;
    private final PageName forwardLinkName;
    private final TemplateOptions templateOptions;

    /**
     * Builds a new instance using the given data and the default template options.
     *
     * @param type            The type of the new operation.
     * @param operationTarget The identifier of the entry being edited or copied.
     * @param templateTarget  The identifier of the entry used as template.
     * @param forwardLinkName The page to create the new entry for.
     */
    public SimpleEntrySourceOperation(
            EntrySourceOperationType type, Target operationTarget, Target templateTarget, PageName forwardLinkName) {
        this(type, operationTarget, templateTarget, forwardLinkName, TemplateOptions.DEFAULT);
    }

    /**
     * Builds a new instance using the given data.
     *
     * @param type             The type of the new operation, never null.
     * @param operationTarget  The identifier of the entry being edited or copied.
     * @param templateTarget   The identifier of the entry used as template.
     * @param forwardLinkName  The page to create the new entry for.
     * @param templateOptions  The options to apply to the template-based process.
     */
    public SimpleEntrySourceOperation(
            EntrySourceOperationType type, Target operationTarget, Target templateTarget, PageName forwardLinkName,
            TemplateOptions templateOptions) {
        // Only the type is checked; the targets, the page name and the template options may be
        // null.
        Objects.requireNonNull(type, "operation type");

        this.type = type;
        this.operationTarget = operationTarget;
        this.templateTarget = templateTarget;
        this.forwardLinkName = forwardLinkName;
        this.templateOptions = templateOptions;
    }

    @Override
    public final EntrySourceOperationType getType() {
        return type;
    }

    @Override
    public final Target getTarget() {
        return operationTarget;
    }

    @Override
    public final Target getTemplate() {
        return templateTarget;
    }

    @Override
    public final TemplateOptions getTemplateOptions() {
        return templateOptions;
    }

    @Override
    public final PageName getForwardLinkName() {
        return forwardLinkName;
    }

    @Override
    public final Set<? extends Project> getPossibleTargetProjects(Context context) {
        switch(type) {
        case EDIT:
            return context.getProjects().getEdit();

        case COMMENT:
        case EMAIL_REPLY:
            // Projects where the target's project can be commented on
            return context.getProjects().getCommentOn(operationTarget.getId().getProject());

        default:
            return context.getProjects().getAuthor();
        }
    }

    @Override
    public final boolean allowed(Context context, Project project, EntryClass entryClass) {
        switch(type) {
        case EDIT:
            return operationTarget.canEdit(context, project, entryClass);

        case COMMENT:
            return operationTarget.canComment(context, project, entryClass);

        case EMAIL_REPLY:
            return operationTarget.canEmailReply(context, project, entryClass);

        // OTHER_RELATED has no factory method in this class and is reachable only through the
        // constructor.
        case OTHER_RELATED:
            return operationTarget.canCreateRelated(context, project, entryClass);

        case NEW_NAMED:
            // Named pages also require permission to manage names in the name's project
            return context.getSecurityManager().checkAuthorQ(project)
                    && context.getSecurityManager().checkManageNamesQ(forwardLinkName.getProject())
                    && entryClass.canAuthor(context, project); // checking at project level only

        case DELETE:
            return operationTarget.canDelete(context);

        case COPY_AND_DELETE:
            return operationTarget.canMove(context, project, entryClass);
        case EDIT_READONLY:
        case COPY:
        case TEMPLATE:
        case NEW_NORMAL:
        // Any type not listed above falls back to the plain author checks.
        default:
            return context.getSecurityManager().checkAuthorQ(project) && entryClass.canAuthor(context, project);
        }
    }

    @Override
    public final void cancelActivity(Context context, Project postProject) {
        // Without a target there is no activity to cancel; this also keeps getActivityTarget from
        // dereferencing a null target.
        if(operationTarget == null) {
            // Nothing to clear up
            return;
        }

        com.bralatix.sdk.live.Target activityTarget = getActivityTarget(context, postProject);
        if(activityTarget == null) {
            // No simple target
            return;
        }

        // Only EDIT, COMMENT and EMAIL_REPLY get this far, since every other type yields no
        // activity target.
        context.getSdkFactory().getActivityRegistry().cancel(context, activityTarget, type.getActivityOperation());
    }

    private final com.bralatix.sdk.live.Target getActivityTarget(Context context, Project postProject) {
        com.bralatix.sdk.live.Target ret;
        switch(type) {
        case EDIT:
            ret = context.getSdkFactory().getTargetFactory().fromTractionId(operationTarget.getId());
            break;

        case COMMENT:
        case EMAIL_REPLY:
            ret = context.getSdkFactory().getTargetFactory()
                         .fromTractionIdAndReplyPostProject(operationTarget.getId(), postProject);
            break;

        case EDIT_READONLY:
        case COPY:
        case COPY_AND_DELETE:
        case TEMPLATE:
        case NEW_NORMAL:
        case NEW_NAMED:
        case DELETE:
        default:
            ret = null;
        }

        return ret;
    }

    // EQUALS AND HASH CODE --------------------------------------------------

    @Override
    public final boolean equals(Object other) {
        // Any EntrySourceOperation can compare equal here, not just this class.
        if(other instanceof EntrySourceOperation) {
            EntrySourceOperation otherOp = (EntrySourceOperation)other;

            // The page name and the template options are left out of equality and the hash, so two
            // operations that differ only in them are equal.
            return Objects.equals(type, otherOp.getType())
                    && Objects.equals(operationTarget, otherOp.getTarget())
                    && Objects.equals(templateTarget, otherOp.getTemplate());
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(type, operationTarget, templateTarget);
    }

    // DEBUG & TEST ----------------------------------------------------------

    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();

        // The format is "TYPE:target:template", with "[none]" shown for an absent target or
        // template.
        ret.append(type).append(":");

        if(operationTarget == null) {
            ret.append("[none]");
        }
        else {
            ret.append(operationTarget);
        }
        ret.append(":");

        if(templateTarget == null) {
            ret.append("[none]");
        }
        else {
            ret.append(templateTarget);
        }

        return ret.toString();
    }

}
