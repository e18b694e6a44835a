/*
 * Builds a new mail reply addressed to one or more target messages and reports the result into the
 * scope for the page to read. tryToSetUpNewEntry resolves the targets from the form data, chooses
 * a post project with getPostProject, creates the reply through the context's SDK factory and then
 * runs the common and the mail-specific modify hooks. Failures are returned wrapped in a failed
 * attempt rather than thrown. On failure the target variable is cleared and a flag for the
 * exception type is set. On success the first target's name is published, and an unsubmitted form
 * takes its "to" address from the first target entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IneligibleTargetMessageException;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.NoTargetMessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TargetErasedMessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.Arrays;
import java.util.Set;

public class MailReplyTag extends NewMailEntryTag<MailReply> {
	public MailReplyTag(Configuration config) {
		super(config);
	}

	
	/**
	 * Scope variable for the reply target's name: the empty string after a failure, the first
	 * target's name after a success.
	 */
	public static final String VAR_EDIT_EMAILREPLY_TARGET = "edit.emailreply.target";

	@Override
	protected final NewEntryLoadAttempt tryToSetUpNewEntry(Scope scope, EditFormData efdata) {
		
		try {
			// The set is turned into an array below in the order its iterator yields, so the
			// "first" target used elsewhere in this class is the set's first element.
			Set<TractionId> emailReplyTargets = getTargets(scope, efdata.emailReplyTargetId, false);
			
			Context context = scope.getContext();
			MailReply mailReply;
			mailReply = context.getSdkFactory().createMailReply(
					emailReplyTargets.toArray(new TractionId[emailReplyTargets.size()]),
					getPostProject(scope, efdata, emailReplyTargets), 
					context);
			// The common hook runs before the entry-specific one.
			modifyNewEntryCommon(scope, efdata, mailReply);
			modifyNewEntry(scope, efdata, mailReply);
			return new SuccessfulNewEntryLoadAttempt(mailReply);
		} catch ( AuthenticationException e ) {
			onDenied(scope, e);
			return new FailedNewEntryLoadAttempt(e);
		} catch ( RuntimeException e ) {
			return new FailedNewEntryLoadAttempt(e);
		}
	}

	/**
	 * A project given in the form is used only if the user may author in it; if not, the result is
	 * null with no fallback. Without a form project, the result is the default comments project of
	 * the one project returned by getOnlyProject, provided it is non-null and commenting is
	 * allowed; otherwise it is null.
	 */
	protected Project getPostProject(Scope scope, EditFormData efdata, Set<TractionId> targetIds) {
		if (efdata.project != null) {
			if (scope.getContext().getSecurityManager().checkAuthorQ(efdata.project)) {
				return efdata.project;
			} else {
				return null;
			}
		}
		Project commonProject = TractionId.getOnlyProject(targetIds);
		if (commonProject != null) {
			Context context = scope.getContext();
			Project ecmailTarget = commonProject.getDefaultProjectForComments(context);
			// Permission is checked against the set's first target only.
			if (ecmailTarget != null && context.getSecurityManager().checkCommentQ(targetIds.iterator().next(), ecmailTarget)) {
				return ecmailTarget;
			}
		}
		return null;
	}

	@Override
	protected final void modifyNewMailEntry(Scope scope, EditFormData efdata, MailReply reply) {
		// Do nothing
	}
	
	@Override
	protected final void modifyScopeForFailure(Scope scope, EditFormData efdata, Exception e) {
		
		// The variable is cleared before the type checks, so even an exception that matches no
		// branch leaves an empty target.
		scope.setVariable(VAR_EDIT_EMAILREPLY_TARGET, "");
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
	protected final void modifyScopeForSuccessfulNewMailEntry(Scope scope, EditFormData efdata, MailReply newEntry) {
		// Only the first target feeds the scope, so a successful reply must have at least one
		// target.
		TractionId target = newEntry.getTargets()[0];
		String projectUrlName = target.getProject().getName(); 
		String entryUrlName = target.getEntry();
		
		
		scope.setVariable(VAR_EDIT_EMAILREPLY_TARGET, target.getName());
	}

	@Override
	protected String getToAddresses(Scope scope, EditFormData efdata, MailReply newEntry) {
		// Once the form is processed, the submitted value wins over the default lookup.
		if (efdata.processed) {
			// If the form has been submitted, use the "to" that was submitted.
			return super.getToAddresses(scope, efdata, newEntry);
		}
		
		// Fresh form -- get the to address
		Context context = scope.getContext();
		try {
			// A load failure of either kind is logged with the target id and yields null rather
			// than propagating.
			Entry entry = context.getJournal().getEntry(newEntry.getTargets()[0], context.getDefaultJournalRequest());
			return entry.getEmailReplyAddress().getAddressWithFriendlyName();
		} catch ( AuthenticationException e ) {
			Debug.logWarning(Debug.sdl, e, "Failed to load target " + newEntry.getTargets()[0]);
			return null;
		} catch ( JournalException e ) {
			Debug.logWarning(Debug.sdl, e, "Failed to load target " + newEntry.getTargets()[0]);
			return null;
		}
	}

	@Override
	protected final String getDisplayTargetText(MailReply newEntry) {
		return getDefaultDisplayTargetText(Arrays.asList(newEntry.getTargets()));
	}
	
}
