package com.bralatix.emailalert.sdl.tag;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.Email;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends a mail to the default address for the current user.
 * This is a stripped down version of {@link Email} that has a much
 * simpler set of parameters and behavior - ie always sending to the
 * default address for the current user and logging the outcome of
 * each send.
 */
public final class Send extends Email {
	
	private enum SendStatus {
		
		/**
		 * Successfully sent message.
		 */
		SUCCESS("Successfully sent."),
		
		/**
		 * Unsuccessful in sending message.
		 */
		FAILURE("Failed to send."),
		
		/**
		 * Skipped sending an empty message.
		 */
		SKIPPED_EMPTY("Skipped sending an empty message."),
		
		/**
		 * Skipped because user has no email address.
		 */
		SKIPPED_NO_EMAIL_ADDRESS("Skipped sending because there is no email address configured for this user.");

		private final String logMessage;
		
		private SendStatus(final String logMessage) {
			this.logMessage = logMessage;
		}
	}
	
	/**
	 * Marker value that's injected into the digests when they're empty. If the body contains this
	 * value, then we skip sending the alert message.
	 */
	private static final String BODY_TEXT_EMPTY_DIGEST_MARKER = "<!--emptydigest-->";
	
	private static final String VAR_BODY = "_alert_message_body";
	
	@Override
	protected final Tag.DeniedMode getDefaultDenied(final Scope scope, final AuthenticationException e) {
		return Tag.DeniedMode.ERROR;
	}
	
	@Override
	protected final void onBeforeSetUpMessage(final Scope scope) throws AuthenticationException {
		// Only named accounts may send; others fail with an authentication error, reported as
		// ERROR.
		scope.getContext().getSecurityManager().checkNamedAccountX();
		final EmailAlert alert = scope.getCurrent(EmailAlert.class);
		if (alert == null) {
			throw new MessageException("No email alert available.");
		}
	}
	
	@Override
	protected boolean handleMessage(final Scope s, final SmtpMessage msg) throws MessagingException {
		final EmailAlert alert = s.getCurrent(EmailAlert.class);
		// No recipient counts as not handled and nothing is recorded as sent.
		if (msg.getRecipients(Message.SupportedRecipientType.TO).isEmpty()) {
			log(s, alert, SendStatus.SKIPPED_NO_EMAIL_ADDRESS);
			return false;
		} else if (StringUtils.contains(msg.getBodyHtml(), BODY_TEXT_EMPTY_DIGEST_MARKER)) {
			log(s, alert, SendStatus.SKIPPED_EMPTY);
			return true;
		} else if (super.handleMessage(s,  msg)) {
			// The end date is recorded only after the superclass reports a successful send.
			alert.recordSent(s.getContext());
			log(s, alert, SendStatus.SUCCESS);
			return true;
		} else {
			log(s, alert, SendStatus.FAILURE);
			return false;
		}
	}
	
	@Override
	protected final String getTo(final Scope scope) {
		return scope.getContext().getPersonal().getPreferences().getPreferredEmail();
	}
	
	/**
	 * Due to many calls to body, perform caching of content in
	 * scope rather than use the attribute resolvers in scope.
	 */
	@Override
	protected final String getBody(final Scope scope) {
		// Cached in scope so the body attribute is resolved once per scope.
		String body = scope.getVariable(VAR_BODY, String.class);
		if (body == null) {
			body = getAttributeValue("body", scope, "");
			scope.setVariable(VAR_BODY, body);
		}
		return body;
	}
	
	@Override
	protected final boolean isPersonal(final Scope scope) {
		return false;
	}

	/**
	 * Writes a log message for the current state.
	 */
	private final void log(final Scope scope, final EmailAlert alert, final SendStatus status) {
		// The log names the alert, outcome, user, address and the focus range covered.
		Debug.log.println(alert.getDisplayName(scope.getContext()) + status.logMessage 
				+ " To " + scope.getContext().getUser() + " (" + getTo(scope) 
				+ ") covering " + scope.getContext().getDefaultJournalRequest().getFocusRange() + ".");
	}
}
