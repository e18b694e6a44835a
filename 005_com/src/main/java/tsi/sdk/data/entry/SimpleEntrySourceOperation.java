/*
 * Holds an immutable description of how an entry source is obtained: an operation type, an
 * optional target entry the operation acts on, an optional template target, an optional forward
 * link page name and template options. The static factories fill in the combination each type
 * expects and leave the rest null. Permission checks, candidate projects and activity cancellation
 * all switch on the type. For edit, comment, e-mail reply, related, delete and copy-and-delete
 * they delegate to the operation target, so those paths need a non-null target.
 */
package tsi.sdk.data.entry;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;

import core.traction.sdk.edit.TemplateOptions;

import java.util.Objects;

/**
 * A simple implementation of the EntrySourceOperation interface.
 */

public final class SimpleEntrySourceOperation implements EntrySourceOperation {

    ///////////////////////// Fields /////////////////////////

    private final EntrySourceOperationType type;
    /**
     * Entry the operation acts on. It is null for copy, template and new-page operations, so
     * getTarget may return null.
     */
    private final Target operationTarget;
    /**
     * Entry used as the template for the new content; copyAndDelete sets it to the same object as
     * operationTarget.
     */
    private final Target templateTarget;
    /**
     * Only newNamedPage sets this. allowed reads its project for the NEW_NAMED name-management
     * check.
     */
    private final PageName forwardLinkName;
    /**
     * The four-argument constructor sets this to TemplateOptions.DEFAULT, but the five-argument
     * constructor stores whatever it is given, null included.
     */
    private final TemplateOptions templateOptions;

    ///////////////////////// Static Methods ///////////////////////

    public static final SimpleEntrySourceOperation read(Target target) {
        // Read-only editing keeps the target as the operation target and has no template.
        return new SimpleEntrySourceOperation(EntrySourceOperationType.EDIT_READONLY, target, null, null);
    }

    public static final SimpleEntrySourceOperation copy(Target target, TemplateOptions templateOptions) {
        // The copied entry is recorded only as the template and the operation target stays null.
        // allowed therefore uses the default author check, and cancelActivity returns without
        // doing anything.
        return new SimpleEntrySourceOperation(EntrySourceOperationType.COPY, null, target, null, templateOptions);
    }

    public static final SimpleEntrySourceOperation edit(Target target, Target templateTarget) {
        return new SimpleEntrySourceOperation(EntrySourceOperationType.EDIT, target, templateTarget, null);
    }

    public static final SimpleEntrySourceOperation comment(Target target, Target templateTarget) {
        return new SimpleEntrySourceOperation(EntrySourceOperationType.COMMENT, target, templateTarget, null);
    }

    public static final SimpleEntrySourceOperation emailReply(Target target, Target templateTarget) {
        return new SimpleEntrySourceOperation(EntrySourceOperationType.EMAIL_REPLY, target, templateTarget, null);
    }

    public static final SimpleEntrySourceOperation copyAndDelete(Target target, TemplateOptions templateOptions) {
        // Passes the same target as both operation target and template, and allowed checks it with
        // canMove.
        return new SimpleEntrySourceOperation(EntrySourceOperationType.COPY_AND_DELETE, target, target, null, templateOptions);
    }

    public static final SimpleEntrySourceOperation templateNormal() {
        return new SimpleEntrySourceOperation(EntrySourceOperationType.TEMPLATE, null, null, null);
    }

    public static final SimpleEntrySourceOperation defaultNew(Target templateTarget) {
        return defaultNew(templateTarget, TemplateOptions.DEFAULT);
    }

    public static final SimpleEntrySourceOperation defaultNew(Target templateTarget, TemplateOptions templateOptions) {
        return new SimpleEntrySourceOperation(EntrySourceOperationType.NEW_NORMAL, null, templateTarget, null, templateOptions);
    }

    public static final SimpleEntrySourceOperation newNamedPage(PageName forwardLinkName, Target templateTarget) {
        return new SimpleEntrySourceOperation(EntrySourceOperationType.NEW_NAMED, null, templateTarget, forwardLinkName);
    }

    ///////////////////////// Constructor ///////////////////////

    public SimpleEntrySourceOperation(EntrySourceOperationType type, Target operationTarget, Target templateTarget, PageName forwardLinkName) {
        this(type, operationTarget, templateTarget, forwardLinkName, TemplateOptions.DEFAULT);
    }

    public SimpleEntrySourceOperation(EntrySourceOperationType type, Target operationTarget, Target templateTarget, PageName forwardLinkName, TemplateOptions templateOptions) {
        // Only the type is required. Any other argument may be null, and the methods that switch
        // on the type decide which of them are read.
        Objects.requireNonNull(type, "operation type");
        this.type = type;
        this.operationTarget = operationTarget;
        this.templateTarget = templateTarget;
        this.forwardLinkName = forwardLinkName;
        this.templateOptions = templateOptions;
    }

    ///////////////////////// Public Methods ///////////////////////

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
    public final Project[] getPossibleTargetProjects(Context context) {
        // Edits use the edit project list. Comments and e-mail replies use the comment projects
        // for the target's own project. Every other type, including copy and new, uses the author
        // project list.
        return switch (type) {
            case EDIT -> context.getJournal().getProjects(context).getEdit();
            // Reads the operation target's project, so the target must be non-null for these two
            // types.
            case COMMENT, EMAIL_REPLY -> context.getJournal().getProjects(context).getPostComment(operationTarget.getId().getProject());
            default -> context.getJournal().getProjects(context).getAuthor();
        };
    }

    @Override
    public final boolean allowed(Context context, Project project, EntryClass entryClass) {
        return switch (type) {
            case EDIT -> operationTarget.canEdit(context, project, entryClass);
            case COMMENT -> operationTarget.canComment(context, project, entryClass);
            case EMAIL_REPLY -> operationTarget.canEmailReply(context, project, entryClass);
            case OTHER_RELATED -> operationTarget.canCreateRelated(context, project, entryClass);
            // A named page needs author access to the destination project, name-management access
            // to the forward link name's project, and author permission for the entry class.
            // forwardLinkName must be non-null here.
            case NEW_NAMED -> context.getSecurityManager().checkAuthorQ(project) && context.getSecurityManager().checkManageNamesQ(forwardLinkName.getProject()) && entryClass.canAuthor(context, project);
            case DELETE -> operationTarget.canDelete(context);
            case COPY_AND_DELETE -> operationTarget.canMove(context, project, entryClass);
            // Types without their own case, such as NEW_NORMAL, TEMPLATE, COPY and EDIT_READONLY,
            // need only author access to the project and author permission for the entry class.
            default -> context.getSecurityManager().checkAuthorQ(project) && entryClass.canAuthor(context, project);
        };
    }

    @Override
    public final void cancelActivity(Context context, Project postProject) {
        // Without an operation target there is no entry id to build an activity target from, so
        // the call returns early.
        if(operationTarget == null) return;

        com.bralatix.sdk.live.Target activityTarget = getActivityTarget(context,postProject);
        // getActivityTarget returns null for every type except edit, comment and e-mail reply, so
        // only those three types cancel anything.
        if(activityTarget == null) return;

        // cancel the activity registered for this operation
        context.getSdkFactory().getActivityRegistry().cancel(context, activityTarget, type.getActivityOperation());
    }

    private final com.bralatix.sdk.live.Target getActivityTarget(Context context, Project postProject) {
        return switch (type) {
            case EDIT -> context.getSdkFactory().getTargetFactory().fromTractionId(operationTarget.getId());
            // Replies build their activity target from the target id together with the project the
            // reply is posted to, while edits use the id alone.
            case COMMENT, EMAIL_REPLY -> context.getSdkFactory().getTargetFactory().fromTractionIdAndReplyPostProject(operationTarget.getId(), postProject);
            default -> null;
        };
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof EntrySourceOperation otherOp) {
            // Compares only type, operation target and template target, against any
            // EntrySourceOperation implementation. Two operations that differ only in forward link
            // name or template options are therefore equal.
            return Objects.equals(type, otherOp.getType()) && Objects.equals(operationTarget, otherOp.getTarget()) && Objects.equals(templateTarget, otherOp.getTemplate());
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields that equals compares, so equal operations give equal hash
        // codes.
        return Objects.hash(type, operationTarget, templateTarget);
    }

    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();

        // Builds type:operationTarget:templateTarget and writes [none] for a missing target. For
        // example, templateNormal yields its type followed by :[none]:[none].
        ret.append(type);
        ret.append(":");
        if (operationTarget == null) {
            ret.append("[none]");
        } else {
            ret.append(operationTarget);
        }

        ret.append(":");
        if (templateTarget == null) {
            ret.append("[none]");
        } else {
            ret.append(templateTarget);
        }

        return ret.toString();
    }

}
