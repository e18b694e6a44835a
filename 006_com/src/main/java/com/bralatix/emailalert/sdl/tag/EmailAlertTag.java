package com.bralatix.emailalert.sdl.tag;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.EmailAlertUtil;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Scope tag for exposing details of the EmailAlert in context. 
 * @see EmailAlertUtil
 */
public class EmailAlertTag extends BooleanScopeTag {
	
	/**
	 * Variable set to whether the task summary should be shown.
	 */
	private static final String VAR_SHOW_TASK_SUMMARY = "emailalert.showtasksummary";
	
	@Override
	public final boolean isTrue(final Scope scope) {
		final EmailAlert alert = getEmailAlert(scope);
		if (alert == null) {
			return false;
		} else {
			// Later tags such as Send and EmailAlertSections find the alert through this scope
			// entry.
			scope.setCurrent(EmailAlert.class, alert);
			scope.setVariable(VAR_SHOW_TASK_SUMMARY, showTaskSummary(scope));
			return true;
		}
	}
	
	/**
	 * Returns the email alert to be exposed in scope, or
	 * null if this tag isn't active.
	 */
	protected EmailAlert getEmailAlert(final Scope scope) {
		// Always the default alert here, so the tag is active unless a subclass returns null.
		return EmailAlertUtil.DEFAULT;
	}
	
	/**
	 * Returns true if the email task summary should be shown in this tag
	 * instance. This delegates to EmailAlertUtil but can be overridden
	 * by subclasses.
	 */
	protected boolean showTaskSummary(final Scope scope) {
		return EmailAlertUtil.showTaskSummary(scope.getContext());
	}
}
