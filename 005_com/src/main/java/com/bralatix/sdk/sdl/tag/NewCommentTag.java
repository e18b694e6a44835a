/*
 * Builds a new comment on a single target entry and reports the outcome into the scope.
 * tryToSetUpNewEntry resolves the target, chooses a post project, creates the comment through the
 * SDK factory and runs the common modify hook, turning runtime and authentication errors into
 * failed attempts. Success publishes the comment target's name. Failure clears that name and sets
 * a flag for the exception type.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.IneligibleTargetMessageException;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.NoTargetMessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TargetErasedMessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.sdl.Scope;

public final class NewCommentTag extends NewEntryTag<NewEntry> {
	public NewCommentTag(Configuration config) {
		super(config);
	}

	
	public static final String VAR_EDIT_COMMENT_TARGET = "edit.comment.target";

	@Override
	protected final NewEntryLoadAttempt tryToSetUpNewEntry(Scope scope, EditFormData efdata) {
		
		// The target lookup sits outside the try, so anything it throws reaches the caller
		// unwrapped.
		TractionId commentTargetId = getTarget(scope, efdata.commentId, true);
		
		Context context = scope.getContext();
		
		NewEntry comment;
		try {
			comment = context.getSdkFactory().createNewComment(getPostProject(scope, efdata, commentTargetId), commentTargetId, context);
			modifyNewEntryCommon(scope, efdata, comment);
			return new SuccessfulNewEntryLoadAttempt(comment);
		} catch ( AuthenticationException e ) {
			onDenied(scope, e);
			return new FailedNewEntryLoadAttempt(e);
		} catch ( RuntimeException e ) {
			return new FailedNewEntryLoadAttempt(e);
		}
	}

	@Override
	protected final void modifyScopeForSuccessCustom(Scope scope, EditFormData efdata, NewEntry newEntry) {
		scope.setVariable(VAR_EDIT_COMMENT_TARGET, newEntry.getCommentTarget().getName());
	}
	
	@Override
	protected void modifyScopeForFailure(Scope scope, EditFormData efdata, Exception e) {
		
		// The variable is cleared first, so an exception matching none of the branches still
		// leaves an empty target.
		scope.setVariable(VAR_EDIT_COMMENT_TARGET, "");
		
		if (e instanceof InvalidTargetMessageException) {
			scope.putBooleanProperty("edit.invalidtarget", true);
		} else if (e instanceof NoTargetMessageException) {
			scope.putBooleanProperty("edit.notarget", true);
		} else if (e instanceof TargetErasedMessageException) {
			scope.putBooleanProperty("edit.erased", true);
		} else if (e instanceof IneligibleTargetMessageException) {
			scope.putBooleanProperty("edit.ineligibletarget", true);
		}
	}

	@Override
	protected final String getDisplayTargetText(NewEntry newEntry) {
		return getDefaultDisplayTargetText(ImmutableList.of(newEntry.getCommentTarget()));
	}

	/**
	 * Tries the form's project first, accepting it only if the user may comment on the target
	 * there. Otherwise it falls back to the target project's default comments project under the
	 * same permission check, and returns null when neither is allowed. Unlike the mail reply
	 * version, a refused form project falls through to the default.
	 */
	private Project getPostProject(Scope scope, EditFormData efdata, TractionId commentTargetId) {
		Context context = scope.getContext();
		if (efdata.project != null && context.getSecurityManager().checkCommentQ(commentTargetId, efdata.project)) {
			return efdata.project;
		}
		// With no target there is no project to take a default from.
		if (commentTargetId == null) {
			return null;
		} else {
			Project ecmailTarget = commentTargetId.getProject().getDefaultProjectForComments(context);
			if (ecmailTarget != null && context.getSecurityManager().checkCommentQ(commentTargetId, ecmailTarget)) {
				return ecmailTarget;
			}
		}
		return null;

	}

}
