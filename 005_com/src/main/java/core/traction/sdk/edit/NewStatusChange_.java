/*
 * Serves as the base for status-change records that apply one action to a list of entries in a
 * single project. addTarget checks the project and the subclass permission, forces a metadata
 * load, asks the subclass for the real target and appends it to targetlist. At submit time an
 * empty list is rejected, the content is built from title and body tokens named after the action's
 * change type, and the operations come from a moderation expression over all targets. Notification
 * document ids are gathered from the references of the posted entry, filtered by a subclass verb
 * mask.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.record.StatusChangeRecord;
import core.traction.journal.record.processor.EntryRecordProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.util.RsExpressionUtil;

public abstract class NewStatusChange_
extends
NewRecord_<StatusChangeRecord>
implements NewStatusChange
{
    protected final StatusChangeAction action;

    /**
     * This helper is for subclasses: it returns the action unchanged when it is in the allowed set
     * and throws IllegalArgumentException otherwise.
     */
    protected static final StatusChangeAction validatedAction(Set<StatusChangeAction> allowedActions, StatusChangeAction action) throws IllegalArgumentException
    {
        if (allowedActions.contains(action))
            return action;
        else
            throw new IllegalArgumentException("Invalid action " + action);
    }

    /**
     * Holds the resolved targets in the order they were added. Duplicates are not filtered.
     */
    protected final ArrayList<TractionId> targetlist = new ArrayList<TractionId>();

    public NewStatusChange_(Context context, User user, Project proj, StatusChangeAction action)
    {
        // The casts require the implementation types, so any other Context, User or Project
        // implementation fails with a ClassCastException.
        super((Context_) context, (User_) user, (Project_) proj);
        this.action = action;
    }

    /** Throws if the current user may not change the status of the target. */
    protected abstract void hasPermission(TractionId id) throws AuthenticationException;

    /**
     * Checks that the change is allowed and adds the resolved target if there is one.
     * @return true if target was added, false otherwise.
     */
    @Override
    public boolean addTarget(TractionId target) throws AuthenticationException, EntryOutOfRangeException
    {
        // Project and permission are checked before existence, so a foreign-project or unpermitted
        // target fails even if it does not exist. When getRealTarget returns null, as NewUnlock_
        // does for an entry that is already unlocked, nothing is added and the method returns
        // false.
        checkProjectAndPermission(target);

        // Force a meta data load that will throw EntryOutOfRangeException for nonexistent entries
        Engine.meta.getEntryInfo(target.getFqid());

        TractionId real = getRealTarget(target.removeItem());

        if (real != null)
        {
            targetlist.add(real);
            return true;
        }

        return false;
    }

    /**
     * The order is: a missing project, then a project mismatch, then the subclass permission
     * check. Only the first failure is reported.
     */
    protected final void checkProjectAndPermission(TractionId target) throws AuthenticationException
    {
        if (this.proj == null)
            throw new MessageException(i18n.core("statuschange_error_message_no_project_specified"));

        if (!target.getProject().equals(this.proj))
        {
            throw new MessageException(
                    i18n.core("statuschange_error_message_different_project_target",
                            new String[] { this.proj.getName(), target.getProject().getName() })
                            );
        }

        hasPermission(target);
    }

    @Override
    public final void addTargets(TractionId[] targets) throws AuthenticationException, EntryOutOfRangeException
    {
        // The loop stops at the first exception. Targets added before it stay in the list, and the
        // boolean results are ignored.
        for (TractionId target : targets)
            this.addTarget(target);
    }

    @Override
    public final List<TractionId> getTargets()
    {
        // Returns a copy, so changes the caller makes to the list do not affect targetlist.
        return new ArrayList<TractionId>(this.targetlist);
    }

    @Override
    protected final void checkPermissions() throws AuthenticationException, LicenseException, ConfigurationException, MessageException
    {
        // Status change uses its own project/permissions method, and not the method used by default.
    }

    @Override
    protected final void onBeforeStartProcessing() throws SubmitException
    {
        // The superclass step runs first, and an empty target list then aborts the submit with a
        // SubmitException.
        super.onBeforeStartProcessing();

        if(this.targetlist.isEmpty())
            throw new SubmitException("There were no status changes to be performed.");
    }

    @Override
    protected final StatusChangeRecord createInitEntryRecord()
    {
        return new StatusChangeRecord();
    }

    @Override
    protected final EntryRecordProcessor.Result processRecord(StatusChangeRecord record)
    {
        return Engine.processors.processStatusChangeRecord(record, (JournalRequest_) ctx.getDefaultJournalRequest().copy());
    }

    // not relevant (no body)
    @Override
    protected final void preProcess()
    {
    }

    @Override
    protected final void postProcess()
    {
    }

    @Override
    protected final void cleanup()
    {
    }

    // no possible user errors
    @Override
    protected final void setupOperations() throws SubmitException
    {
    }

    @Override
    protected final String getFinalContent()
    {
        // The token names are the change type's simple name followed by "title" and "body", with a
        // blank line between the two tokens.
        return
            RsExpressionUtil.getSimplestTokenExpression(action.getChangeType().getSimpleName() + "title") +
            "\r\n\r\n" +
            RsExpressionUtil.getSimplestTokenExpression(action.getChangeType().getSimpleName() + "body");
    }

    @Override
    protected final String getFinalOperations()
    {
        StringBuilder targetstr = null;
        for (TractionId target : targetlist)
        {
            if (targetstr == null)
                targetstr = new StringBuilder();
            else
                targetstr.append(" ");

            targetstr.append(target.toString());
        }

        // The expression is built from the change type and the full target list.
        String operations = RsExpressionUtil.getModerationExpression(this.action.getChangeType(), targetlist);
        Debug.edit.println("Status change record operations:\n", operations);
        return operations;
    }

    @Override
    protected final boolean publishOnSubmit()
    {
        return true;
    }

    @Override
    protected final void setRecordFieldsOther(StatusChangeRecord record)
    {
        record.action = this.action.getActionName();
    }

    @Override
    protected final Set<String> getAssociatedNotificationDocumentIds(Entry justPosted)
    {
        Set<String> ret = new HashSet<String>();

        // Each reference that matches the subclass's verb mask is resolved to its entry, ignoring
        // any item part. That entry's document ids are merged into a set, which removes
        // duplicates.
        ReferenceIterator refs = justPosted.getReferences().getReferences(getVerbMaskForAssociatedNotificationDocumentIds(), 2);

        while (refs.hasNext())
            ret.addAll(getDocumentIdsForEntry(getEntry(refs.next().getTractionId().removeItem())));

        return ret;
    }

    protected abstract int getVerbMaskForAssociatedNotificationDocumentIds();

    @Override
    protected final String debugDescription()
    {
        StringBuilder ret = new StringBuilder();
        ret.append("status change operation ");
        ret.append('(');
        ret.append(action);
        ret.append(')');

        ret.append(" on ");
        ret.append(this.getTargets());
        return ret.toString();
    }
}
