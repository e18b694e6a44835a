/*
 * Builds a mail reply to one or more existing entries for the edit form and writes the outcome
 * into the scope. setUpNewEntry gets the reply in one of two ways: from the entry currently in
 * scope, or from targets named in the form through the SDK factory. It then runs the common and
 * custom modification steps inherited from NewEntryTag. getPostProject chooses the project the
 * reply is filed under, and each project it returns has passed an author or comment permission
 * check. Failures set scope flags for the kind of target problem, and success records the first
 * target's name.
 */
package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IneligibleTargetMessageException;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NoTargetMessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TargetErasedMessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.Set;

public class MailReplyTag extends NewMailEntryTag<MailReply> {
    /**
     * Scope variable holding the first reply target's name after success. It is set to an empty
     * string on every failure, so a name left by an earlier attempt is not shown.
     */
    public static final String VAR_EDIT_EMAILREPLY_TARGET = "edit.emailreply.target";

    public MailReplyTag(Configuration config) {
        super(config);
    }
    
    @Override
    public final MailReply getCurrent(Scope scope) {
        return scope.getCurrent(MailReply.class);
    }
    
    @Override
    protected final MailReply setUpNewEntry(Scope scope, EditFormData formData)
            throws AuthenticationException {
        // The reply must exist before the hooks run, because both hooks change it.
        // modifyNewEntryCommon runs before modifyNewEntry, so the custom changes are applied last.
        MailReply mailReply = getMailReply(scope, formData);
        modifyNewEntryCommon(scope, formData, mailReply);
        modifyNewEntry(scope, formData, mailReply);
        return mailReply;
    }

    /**
     * Gets the project that the mail reply should be posted to, or
     * <code>null</code> if no permitted project is found.
     */
    protected Project getPostProject(Scope scope, EditFormData formData,
                Set<? extends TractionId> targets) {
        // A project requested in the form is used only if the user may author there. If that check
        // fails, the method returns null and does not fall back to the targets' default project.
        if (formData.project != null) {
            Context context = scope.getContext();
            if (context.getSecurityManager().checkAuthorQ(formData.project)) {
                return formData.project;
            }
        } else {
            // Without a requested project, the fallback needs a single project shared by the
            // targets. A null result from getOnlyProject skips the fallback and the method returns
            // null.
            Project onlyTargetProject = TractionId.getOnlyProject(targets);
            if (onlyTargetProject != null) {
                Context context = scope.getContext();
                Project project =
                    onlyTargetProject.getDefaultProjectForComments(context);
                // Comment permission is checked only against the first target the set's iterator
                // yields, not against every target.
                if (project != null &&
                            context.getSecurityManager().checkCommentQ(
                                    targets.iterator().next(), project)) {
                    return project;
                }
            }
        }
        return null;
    }
    
    @Override
    protected final void modifyNewMailEntry(Scope scope, EditFormData formData,
            MailReply newEntry) {
        // $hook$ $no-override$
    }
    
    @Override
    protected final void modifyScopeForFailure(Scope scope,
            EditFormData formData, Exception e) {
        // Cleared first, so each failure path leaves no target name from a previous run.
        scope.setVariable(VAR_EDIT_EMAILREPLY_TARGET, "");
        // At most one flag is set, for the first exception type that matches. A configuration
        // error is stored as a variable, while target problems become boolean properties.
        if (e instanceof MailConfigurationException) {
            scope.setVariable("edit.email.configurationerror", true);
        } else if (e instanceof InvalidTargetMessageException) {
            scope.putBooleanProperty("edit.invalidtarget", true);
        } else if (e instanceof NoTargetMessageException) {
            scope.putBooleanProperty("edit.notarget", true);
        } else if (e instanceof TargetErasedMessageException) {
            scope.putBooleanProperty("edit.erased", true);
        } else if (e instanceof IneligibleTargetMessageException) {
            scope.putBooleanProperty("edit.erased", true);
        }
    }

    @Override
    protected final void modifyScopeForSuccessfulNewMailEntry(Scope scope,
            EditFormData formData, MailReply newEntry) {
        // Only the first target's name is recorded, so a reply to several targets reports just one
        // of them.
        scope.setVariable(VAR_EDIT_EMAILREPLY_TARGET,
                newEntry.getTargetIds().getFirst().getName());
    }
    
    /**
     * Provides the To addresses of the new post, or <code>null</code> if not
     * available. If the form has not been processed, the email reply address
     * (with friendly name) of the first target entry is returned; otherwise,
     * the superclass implementation is used.
     * 
     * @param scope the current scope
     * @param formData the form data
     * @param entry the new entry
     * @return the To addresses for the new post,
     *     or <code>null</code> if not available
     */
    @Override
    protected String getToAddresses(Scope scope, EditFormData formData, MailReply entry) {
        // Once the form is processed, the To value comes from the superclass. Before that, the
        // field is prefilled with the first target's reply address.
        if (formData.processed) {
            return super.getToAddresses(scope, formData, entry);
        } else {
            String addresses;
            Context context = scope.getContext();
            TractionId target = ((TractionId) entry.getTargetIds().getFirst());
            try {
                // Loads the target with the context's default journal request. Authentication or
                // journal failures are logged as warnings and give null, so the tag does not fail
                // as a whole.
                Entry targetEntry = context.getJournal().getEntry(target, context.getDefaultJournalRequest());
                addresses = targetEntry.getEmailReplyAddress().getAddressWithFriendlyName();
            } catch (AuthenticationException | JournalException threw) {
                Debug.logWarning(Debug.sdl, threw, "Failed to load target " + target);
                addresses = null;
            }
            return addresses;
        }
    }

    @Override
    protected final String getDisplayTargetText(MailReply entry) {
        return getDefaultDisplayTargetText(entry.getTargetIds());
    }
    
    @Override
    protected final GetProperty getCustomRequestProperties(Scope scope) {
        // Properties are produced only when the reply is bound to the scoped entry, and they carry
        // that entry's original id as edit_emailreply_id. When targets come from the form, the
        // method returns null.
        TractionId replyTarget = getCustomReplyTarget(scope);
        if (replyTarget == null) {
            return null;
        } else {
            return SimpleProperties.asGetProperty(
                    ImmutableMap.of("edit_emailreply_id", replyTarget.getName()),
                    "custom mail reply properties");
        }
    }

    @Override
    public final void setCurrent(Scope scope, MailReply entry) {
        scope.setCurrent(MailReply.class, entry);
    }
    
    /**
     * Creates a MailReply for the currently scoped entry or for the
     * requested targets.
     */
    private final MailReply getMailReply(Scope scope, EditFormData formData)
                throws AuthenticationException {
        MailReply mailReply;
        // useCurrentlyScopedTarget decides between two sources: the entry already in scope, or the
        // targets resolved from the form's emailReplyTargetId.
        if (useCurrentlyScopedTarget(scope)) {
            mailReply = getMailReplyForCurrentEntry(scope, formData);
        } else {
            mailReply = getMailReplyDefault(scope, formData);
        }
        return mailReply;
    }
    
    private final MailReply getMailReplyForCurrentEntry(Scope scope,
            EditFormData formData) throws AuthenticationException {
        Entry currentEntry = scope.getCurrentEntry(); 
        if (currentEntry != null) {
            // The original id is wrapped in a one-element set, so getPostProject's single-project
            // fallback considers only this entry.
            return currentEntry.createMailReply(
                    getPostProject(scope, formData, ImmutableSet.of(
                                    currentEntry.getOriginalId())));
        } else {
            // If no entry is in scope, setup stops with a MessageException.
            throw new MessageException("No current entry.");
        }
    }
    
    private final MailReply getMailReplyDefault(Scope scope,
            EditFormData formData) throws AuthenticationException {
        Set<? extends TractionId> targets =
                getTargets(scope, formData.emailReplyTargetId, false);
        Context context = scope.getContext();
        // The post project passed to the factory may be null when getPostProject found no
        // permitted project.
        MailReply mailReply = context.getSdkFactory().createMailReply(
                targets, getPostProject(scope, formData, targets));
        // set the current entry only if there is exactly one target entry
        EntryIterator targetEntries = mailReply.getTargets().getAllEntries();
        // Reads at most two entries from the iterator to tell whether there is exactly one target.
        // For example, targets A and B leave the scope's current entry unchanged, and so do zero
        // targets.
        if (targetEntries.hasNext()) {
            Entry targetEntry = targetEntries.next();
            if (!targetEntries.hasNext()) {
                scope.setCurrentEntry(targetEntry);
            }
        }
        return mailReply;
    }
    
    private final TractionId getCustomReplyTarget(Scope scope) {
        // Uses the same branch as getMailReply, so the request properties name the entry the reply
        // was built for.
        if (useCurrentlyScopedTarget(scope)) {
            Entry currentEntry = scope.getCurrentEntry();
            if (currentEntry != null) {
                return currentEntry.getOriginalId();
            }
        }
        return null;
    }
}
