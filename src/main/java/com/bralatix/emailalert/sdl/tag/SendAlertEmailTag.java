/*
 * Sends the current alert as an email to the context user's preferred address through the EmailTag
 * pipeline it extends. Setup first requires a named account and an alert in scope. handleMessage
 * skips sending when there is no To recipient or when the HTML body contains the empty-digest
 * marker. Otherwise it delegates the send and, on success, records the send on the alert. Every
 * outcome is written to the debug log, and access denial is reported as an error.
 */
package com.bralatix.emailalert.sdl.tag;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.mail.tag.EmailTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.Strings;

/**
 * Send an email to the user associated with an alert.  The only valid content is an alert.
 */
public final class SendAlertEmailTag extends EmailTag
{
  private static final String VAR_BODY = "_alert_message_body";

  /**
   * A body template can emit this HTML comment to signal a digest with nothing in it, which
   * suppresses the send.
   */
  private static final String BODY_TEXT_EMPTY_DIGEST_MARKER = "<!--emptydigest-->";

  /**
   * The possible outcomes, each carrying the text logged for it.
   */
  private enum SendStatus {

    SUCCESS("Successfully sent."),
    FAILURE("Failed to send."),
    SKIPPED_EMPTY("Skipped sending an empty message."),
    SKIPPED_NO_EMAIL_ADDRESS("Skipped sending because there is no email address configured for this user.");

    private final String logMessage;

    private SendStatus(final String logMessage)
    {
      this.logMessage = logMessage;
    }
  }

  public SendAlertEmailTag(final Configuration config)
  {
    super(config);
  }

  @Override
  protected final Tag.DeniedMode getDefaultDenied(final Scope scope, final AuthenticationException e)
  {
    return Tag.DeniedMode.ERROR;
  }

  @Override
  protected final void onBeforeSetUpMessage(final Scope scope) throws AuthenticationException
  {
    // Rejects users who are not named accounts before any message is built; getDefaultDenied maps
    // the resulting denial to an error.
    scope.getContext().getSecurityManager().checkNamedAccountX();

    // Verify we have an alert.
    final EmailAlert alert = scope.getCurrent(EmailAlert.class);
    // Failing here means handleMessage can read the current alert without a null check.
    if (alert == null) throw new MessageException("No email alert available.");
  }

  @Override
  protected boolean handleMessage(final Scope scope, final SmtpMessage message) throws MessagingException
  {
    final EmailAlert alert = scope.getCurrent(EmailAlert.class);

    // Check to be sure email address is set.
    if (message.getRecipients(Message.SupportedRecipientType.TO).isEmpty())
    {
      // Reports not sent without calling the parent send or recordSent.
      log(scope, alert, SendStatus.SKIPPED_NO_EMAIL_ADDRESS);
      return false;
    }

    final String body = message.getBodyHtml();
    if (Strings.CS.contains(body, BODY_TEXT_EMPTY_DIGEST_MARKER))
    {
      log(scope, alert, SendStatus.SKIPPED_EMPTY);
      // An empty digest counts as handled and returns true, but recordSent is not called, so the
      // alert's sent record is left as it was.
      return true;
    }

    if (super.handleMessage(scope, message))
    {
      // The send is recorded only after the parent reports success.
      alert.recordSent(scope.getContext());
      log(scope, alert, SendStatus.SUCCESS);
      return true;
    }
    log(scope, alert, SendStatus.FAILURE);
    return false;

  }

  @Override
  protected final String getTo(final Scope scope)
  {
    return scope.getContext().getPersonal().getPreferences().getPreferredEmail();
  }

  @Override
  protected final String getBody(final Scope scope)
  {
    // The body is cached in a scope variable, so later calls in the same scope reuse the first
    // evaluation of the body attribute. It defaults to empty text.
    String body = scope.getVariable(VAR_BODY, String.class);
    if (body == null)
    {
      body = getAttributeValue("body", scope, "");
      scope.setVariable(VAR_BODY, body);
    }
    return body;
  }

  @Override
  protected final boolean isPersonal(final Scope scope)
  {
    return false;
  }

  /**
   * Writes one line: the alert's display name, the status text, " To " with the user, the address
   * in parentheses, and the request's focus range.
   */
  private final void log(final Scope scope, final EmailAlert alert, final SendStatus status)
  {
    // Log that we sent the alert.
    Debug.log.println(alert.getDisplayName(scope.getContext()) + status.logMessage + " To " + scope.getContext().getUser() +
        " (" + getTo(scope) + ") covering " + scope.getContext().getDefaultJournalRequest().getFocusRange() + ".");
  }
}
