/*
 * Base for records that apply one status change action to a list of target entries in a single
 * project. Each target is checked for project and permission as it is added (the subclass supplies
 * hasPermission), confirmed to exist and mapped through getRealTarget before it is kept.
 * Submission fails when no target was added. The record's content is a title and body token pair
 * named after the action's change type, and its operations are an expression built from the change
 * type and the target list. After posting, notification document IDs are gathered from the entries
 * the new entry references, filtered by a verb mask the subclass provides.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.StatusChangeRecord;
import core.traction.journal.record.processor.EntryRecordProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.util.RsExpressionUtil;

public abstract class NewStatusChange_ extends NewRecord_<StatusChangeRecord>
        implements NewStatusChange {

    /**
     * Returns the action unchanged if it is in the allowed set; otherwise throws
     * IllegalArgumentException naming it.
     */
    protected final static NewStatusChange.StatusChangeAction validatedAction(Set<NewStatusChange.StatusChangeAction> allowedActions,
            NewStatusChange.StatusChangeAction action) throws IllegalArgumentException {
        if (allowedActions.contains(action)) {
            return action;
        } else {
            throw new IllegalArgumentException("Invalid action " + action);
        }
    }

    protected final NewStatusChange.StatusChangeAction action;

    /**
     * Entry-level targets in the order they were added; no duplicate check is made here.
     */
    protected final ArrayList<TractionId> targetlist;

    /**
     * Creates a new status change record. Targets added later must belong to
     * the given project.
     *
     * @param ctx the context to use
     *
     * @param proj the project the targets must belong to
     *
     * @param action the status change action to perform
     */
    public NewStatusChange_(Context_ ctx, Project_ proj, NewStatusChange.StatusChangeAction action) {
        super(ctx, proj);
        this.targetlist = new ArrayList<>();
        this.action = action;
    }

    /**
     * Throws when the caller may not apply this action to the target; returns normally otherwise.
     */
    protected abstract void hasPermission(TractionId target) throws AuthenticationException;

    /**
     * The project and permission checks run before the existence lookup, so a target from another
     * project fails with a MessageException even if it doesn't exist.
     */
    @Override
    public boolean addTarget(TractionId target) throws AuthenticationException, EntryOutOfRangeException {
        checkProjectAndPermission(target);
        /*
         * force a check that the target exists and if not, will
         * throw a EntryOutOfRangeException
         */
        Engine.meta.getEntryInfo(target.getFqid());
        // The item part is stripped before mapping, so targets are always whole entries. A null
        // result skips the target and returns false.
        TractionId real = getRealTarget(target.removeItem());
        if (null != real) {
            targetlist.add(real);
            return true;
        }
        return false;
    }

    /**
     * Fails if the record has no project, or if the target's project differs, naming both projects
     * in the message; only then is the subclass permission check run.
     */
    protected final void checkProjectAndPermission(TractionId target) throws AuthenticationException {
        if (proj == null) {
            throw new MessageException(i18n.core("statuschange_error_message_no_project_specified"));
        } else if (!target.getProject().equals(proj)) {
            throw new MessageException(i18n.core("statuschange_error_message_different_project_target",
                    new String[]{proj.getName(), target.getProject().getName()}));
        }
        hasPermission(target);
    }

    /**
     * The boolean results are ignored. The first exception stops the loop, and targets added
     * before it stay in the list.
     */
    @Override
    public final void addTargets(Set<? extends TractionId> targets)
            throws AuthenticationException, EntryOutOfRangeException {
        for (TractionId target : targets) {
            addTarget(target);
        }
    }

    /**
     * Returns a fresh copy, so callers cannot change the target list through it.
     */
    @Override
    public final List<TractionId> getTargets() {
        return new ArrayList<>(targetlist);
    }

    /**
     * Left empty because addTarget has already checked every target.
     */
    @Override
    protected final void checkPermissions()
            throws AuthenticationException, LicenseException, ConfigurationException, MessageException {
        // this already happened against each target ref, when it was added
    }

    @Override
    protected final void onBeforeStartProcessing() throws SubmitException {
        super.onBeforeStartProcessing();

        // Runs after the superclass checks; an empty target list stops the submission.
        if (targetlist.isEmpty()) {
            throw new SubmitException("There were no status changes to be performed.");
        }
    }

    @Override
    protected final StatusChangeRecord createInitEntryRecord() {
        return new StatusChangeRecord();
    }

    @Override
    protected final EntryRecordProcessor.Result processRecord(StatusChangeRecord record) {
        return Engine.processors.processStatusChangeRecord(record,
                (JournalRequest_) ctx.getDefaultJournalRequest().copy());
    }

    @Override
    protected final void preProcess() {
    }

    @Override
    protected final void postProcess() {
    }

    @Override
    protected final void cleanup() {
    }

    @Override
    protected final void setupOperations() throws SubmitException {
    }

    /**
     * Tokens are named from the change type's simple name with a "title" or "body" suffix,
     * separated by a blank line using CRLF line endings.
     */
    @Override
    protected final String getFinalContent() {
        return RsExpressionUtil.getRsToken(action.getChangeType().getSimpleName() + "title") +
                "\r\n\r\n" + RsExpressionUtil.getRsToken(action.getChangeType().getSimpleName() + "body");
    }

    @Override
    protected final String getFinalOperations() {
        StringBuilder targetstr = null;
        for (TractionId target : targetlist) {
            if (targetstr == null) {
                targetstr = new StringBuilder();
            } else {
                targetstr.append(" ");
            }
            targetstr.append(target.toString());
        }
        // The returned expression comes from the change type and the raw target list.
        String operations = RsExpressionUtil.getModerationExpression(action.getChangeType(), targetlist);
        Debug.edit.println("Status change record operations:\n", operations);
        return operations;
    }

    @Override
    protected final boolean publishOnSubmit() {
        return true;
    }

    @Override
    protected final void setRecordFieldsOther(StatusChangeRecord record) {
        record.action = action.getActionName();
    }

    /**
     * Each reference matched by the subclass verb mask (and the further argument 2) leads to its
     * entry, with the item part stripped. Document IDs from all of them are merged, and the set
     * drops duplicates.
     */
    @Override
    protected final Set<String> getAssociatedNotificationDocumentIds(Entry justPosted) {
        Set<String> ret = new HashSet<>();
        ReferenceIterator refs = justPosted.getReferences()
                .getReferences(getVerbMaskForAssociatedNotificationDocumentIds(), 2);
        while (refs.hasNext()) {
            ret.addAll(getDocumentIdsForEntry(this.getEntry(refs.next().getTractionId().removeItem())));
        }
        return ret;
    }

    /**
     * Bit mask of reference verbs used to select which referenced entries contribute notification
     * document IDs.
     */
    protected abstract int getVerbMaskForAssociatedNotificationDocumentIds();

    /**
     * Produces text such as "status change operation (ACTION) on [targets]", using the copied
     * target list.
     */
    @Override
    protected final String debugDescription() {
        StringBuilder ret = new StringBuilder();
        ret.append("status change operation ");
        ret.append('(');
        ret.append(action);
        ret.append(") on ");
        ret.append(getTargets());
        return ret.toString();
    }

}
