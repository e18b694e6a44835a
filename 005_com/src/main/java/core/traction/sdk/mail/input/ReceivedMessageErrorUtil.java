package core.traction.sdk.mail.input;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.mail.MailMessage;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;

/**
 * This class includes methods and enums that implement the default behavior for
 * Traction's capture of erroneous incoming messages and sending bounce
 * messages for them.
 *
 * <p>
 * Bounce messages are sent unless
 * <ul>
 * <li>the message is being imported from a mailbox and configuration option
 * ignorereadonly=true is not set
 * <li>the incoming message requires that no automatically generated response be
 * sent
 * <li>outgoing SMTP is not enabled in this Traction instance
 * <li>either
 * <ul>
 * <li>auto-response for Visitor is not enabled (emailreceipttovisitor in
 * config; default is disabled)</li>
 * <li>auto-response for named user accounts is not enabled
 * (emailreceipttouser=false in config; default is enabled)</li>
 * </ul>
 * <li>the bounce message return address cannot be determined
 * </ul>
 *
 * Failed messages are also appended to the dead.letter file, in which they can
 * be inspected.
 *
 */

public final class ReceivedMessageErrorUtil {

  public static enum MessageErrorType {
    /**
     * Exceptions that are, or are caused by, an IOException or a
     * javax.mail.MessagingException are of this type.
     */
    READ_FAILURE,

    /**
     * A TractionSecurityException, also as the cause of a
     * com.bralatix.sdk.edit.SubmitAuthenticationException, is of this type.
     */
    SECURITY,

    /**
     * Exceptions indicating a clear problem in the addressing specification of a received email message are of this type.
     */
    NO_ROUTING,

    /**
     * Errors we don't understand fall into this category.
     */
    OTHER
  }

  /**
   * Instances of this final class represent received message errors and are
   * used to convey information that is needed for sending automatically
   * generated bounce messages in response to erroneous email that is submitted
   * to Traction.
   *
   */
  public static final class MessageError {
    private final MessageErrorType type;
    private final String reportedReason;
    private final boolean includeOriginalMessage;

    /**
     * Get a MessageError instance.
     */
    public static final MessageError createInstance(MessageErrorType type,
        String reportedReason, boolean includeOriginalMessage) {
      // A null type is rejected at once; a blank reason is replaced by the generic localized text.
      Objects.requireNonNull(type, "error type");
      return new MessageError(type,
          StringUtils.defaultIfBlank(reportedReason, i18n.core("generic_error_no_details_message")),
              includeOriginalMessage);
    }

    private MessageError(MessageErrorType type, String reportedReason,
        boolean includeOriginalMessage) {
      this.type = type;
      this.reportedReason = reportedReason;
      this.includeOriginalMessage = includeOriginalMessage;
    }

    /**
     * @return Error category / type, allowing distinction between security
     *         exceptions and read failures.
     */
    public final MessageErrorType getType() {
      return type;
    }

    /**
     * @return The reason reported to the sender.
     */
    public final String getReason() {
      return reportedReason;
    }

    /**
     * @return Whether contents that look like the original message should be
     *         included in any bounce message sent here.
     */
    public final boolean includeOriginalMessage() {
      return includeOriginalMessage;
    }
    // end inner class MessageError
  }

  private static final String DEAD_LETTER_FILE_NAME = "dead.letter";

  private interface BounceMessageSendStatus {
    public boolean shouldSend();

    public String getReasonNotToSend();

    /**
     * @return Whether the bounce message is going to an address known to Traction.
     */
    public boolean toKnownAddress();
  }

  /**
   * Elements with an `ok` prefix implement BounceMessageSendStatus with shouldSend() returning true.
   */
  private static enum BounceMessageAllowed implements BounceMessageSendStatus {
    /**
     * It's been determined that it's "safe" to bounce to a known account.
     */
    OK_NAMED(true),
    /**
     * It's been determined that it's "safe" to bounce to a mail address that is
     * not known to Traction (e.g., one extracted from the message) under built-in
     * visitor rules.
     */
    OK_BUILTIN(false);

    private final boolean named;

    BounceMessageAllowed(boolean named) {
      this.named = named;
    }

    /**
     * Both allowed states always send; only the recipient kind differs.
     */
    @Override
    public final boolean shouldSend() {
      return true;
    }

    @Override
    public final String getReasonNotToSend() {
      return null;
    }

    @Override
    public final boolean toKnownAddress() {
      return named;
    }
    // end enum BounceMessageAllowed
  }
  // end inner class BounceMessageAllowed

  private static enum BounceMessageDisallowed implements
  BounceMessageSendStatus {
    OUTGOING_EMAIL_DISABLED("outgoing email is disabled"), IMPORT(
        "bouncing disabled during mailbox import unless ignorereadonly=true is set in Traction.properties"), INADVISABLE(
            "message headers make auto-responses inadvisable"), NOT_FOR_BUILTIN_USERS(
                "bouncing disabled for messages from Visitor"), NOT_FOR_NAMED_USERS(
                    "bouncing disabled for messages from named user accounts"), NO_RETURN_ADDRESS(
                        "no return address could be determined");

    private final String reason;

    BounceMessageDisallowed(String reason) {
      this.reason = reason;
    }

    public final boolean shouldSend() {
      return false;
    }

    public final String getReasonNotToSend() {
      return reason;
    }

    @Override
    public final boolean toKnownAddress() {
      // only meaningful when sending is allowed
      return false;
    }
    // end enum BounceMessageDisallowed
  }
  // end inner class BounceMessageDisallowed

  /**
   * @param error
   *          - an Exception for which we want to produce a MessageError.
   * @param reason
   *          - an optional / user-centric error reason, used for errors that
   *          don't fall into a more specific category.
   */
  public static final MessageError getMessageError(Exception error,
      String reason) {
    // Routing errors keep their localized message and include the original message, since the
    // sender can see what was misaddressed.
    if (error instanceof NoMailEntryRoutingException) {
      return MessageError.createInstance(MessageErrorType.NO_ROUTING,
          error.getMessage(), true);
    } else {
      if (error instanceof SubmitAuthenticationException) {
        // look at the underlying cause of an authentication failure
        error = ((SubmitAuthenticationException) error).getCause();
      }
      if (error instanceof TractionSecurityException) {
        return MessageError.createInstance(MessageErrorType.SECURITY,
            error.getMessage(), true);
      } else {
        // Read failures leave out the original content, since it may not have been read correctly.
        if (isReadFailure(error)) {
          // a conservative approach here suppresses original message content
          // inclusion
          return MessageError.createInstance(MessageErrorType.READ_FAILURE,
              error.getMessage(), false);
        } else {
          return MessageError.createInstance(MessageErrorType.OTHER, reason,
              false);
        }

      }
    }
  }

  /**
   * Whether the Exception or one of its causes is an IOException or a
   * javax.mail.MessagingException.
   */
  public static final boolean isReadFailure(Exception error) {
    // Walks the whole cause chain, so a wrapped IOException still counts.
    for (Throwable e = error; e != null; e = e.getCause()) {
      if (e instanceof IOException || e instanceof javax.mail.MessagingException) {
        return true;
      }
    }
    return false;
  }

  /**
   * A convenience method that will not throw any exceptions: it bounces messages
   * back to callers where appropriate and takes steps to capture received
   * messages for which an exception occurs.
   */
  public static final void bounceAndSaveInDeadLetter(MailEntryData mailEntryData, Exception error, String reason) {
    // Computed before the try so the same reason goes to the log and the bounce.
    reason = getFinalReason(error, reason);
    try {
      BounceMessageSendStatus status = getBounceMessageSendStatus(mailEntryData);
      if (status.shouldSend()) {
        Debug.logInfo("Ignoring and bouncing received email message " + mailEntryData + ": " + reason);
        sendBounceMessage(mailEntryData, getMessageError(error, reason), status.toKnownAddress());
      } else {
        Debug.logInfo("Ignoring (but not bouncing: " + status.getReasonNotToSend()
        + ") received email message " + mailEntryData + ": " + reason);
      }
    } catch (Exception e) {
      Debug.logError(e, "Unxpected error while preparing or sending bounce message");
    }
    // Runs whether or not a bounce was sent.
    ReceivedMessageErrorUtil.saveInDeadLetterFile(mailEntryData);
  }

  /**
   * User-facing exceptions supply their own message and override the reason argument; only
   * otherwise is the reason, or a localized default, used.
   */
  private static final String getFinalReason(Exception error, String reason) {
    if (error instanceof TractionRuntimeException) {
      // the default is a TractionRuntimeException message
      // user messages in this class are assumed to be OK for display
      return error.getMessage();
    }

    if (error instanceof SubmitException) {
      // it is, invariantly, its cause we're interested in
      Throwable cause = error.getCause();

      if (cause instanceof MessageException) {
        // this can be handled like other TractionRuntimeExceptions
        return cause.getMessage();
      }

      if (cause instanceof TractionSecurityException) {
        // this can be handled like other TractionRuntimeExceptions
        return cause.getMessage();
      }
    }

    if (StringUtils.isBlank(reason)) {
      // apparently we do not understand the exception
      return i18n.core("bounced_message_failure_internal_error");
    }

    return reason;
  }

  /**
   * Appends the subject and body of the message to the dead letter file.
   */
  private static final synchronized void saveInDeadLetterFile(
      MailEntryData mailEntryData) {
    File deadLetterFile = Engine.config.getMappedSystemFile(DEAD_LETTER_FILE_NAME);
    Debug.logInfo(i18n.core("mailpost_deadletter_save_message", new String[] { deadLetterFile.getPath() }));
    try (BufferedRandomAccessFile randomAccessFile = new BufferedRandomAccessFile(deadLetterFile, "rw");) {
      // Opening in "rw" mode creates the file if it does not exist; seeking to the length appends.
      long len = randomAccessFile.length();
      randomAccessFile.seek(len);
      // append an extra CRLF if we have entries
      if (len > 0) {
        randomAccessFile.writeBytes("\r\n");
        // record separator
        randomAccessFile.writeBytes(StringUtils.repeat('=', 80));
      }
      // subject line followed by the body
      randomAccessFile.writeBytes("\r\n");
      randomAccessFile.writeBytes(getErrorSubject(mailEntryData));
      randomAccessFile.writeBytes("\r\n");
      String body = mailEntryData.parts.getBody();
      if (body != null) {
        // writeBytes keeps only the low byte of each char, so non-Latin-1 text is altered in the
        // file.
        randomAccessFile.writeBytes(body);
      }
    }
    catch (Exception e) {
      // if we fail to save the file, log it and continue
      Debug.logError(e, "There was a problem saving the message " +
          getErrorSubject(mailEntryData) + " to " + deadLetterFile);
      // The body goes to the log so the content survives a failed write.
      Debug.log.println(mailEntryData.parts.getBody());
    }
  }

  /**
   * A convenience method that gets a tagline for the message, NOT localized.
   */
  private static final String getErrorSubject(MailEntryData mailEntryData) {
    // The parsed parts' subject is preferred over the raw entry subject.
    String subj = mailEntryData.parts.getSubject();
    if (StringUtils.isNotBlank(subj)) {
      return subj;
    }
    if (StringUtils.isBlank(mailEntryData.subject)) {
      return "(No Subject)";
    }
    return mailEntryData.subject;
  }

  private static final String BOUNCE_MESSAGE_SDL_TEMPLATE = "com.bralatix.sdl.misc.bounce";

  /**
   * The checks run in a fixed order, and the first one that applies gives the reported reason; for
   * example, an imported message is never reported as INADVISABLE.
   */
  private static final BounceMessageSendStatus getBounceMessageSendStatus(MailEntryData mailEntryData) {
    final GetProperty serverProps = ServerAdmin.getServerDataInterpreter()
        .getPropertiesWithDefaults();

    // don't bounce messages during mailbox import unless configured to
    if (mailEntryData.imported) {
      // The property defaults to false, so imports never bounce unless it is set.
      if (!SimpleProperties.loadBoolean(serverProps, "ignorereadonly", false)) {
        // ignorereadonly defaults to false
        return BounceMessageDisallowed.IMPORT;
      }
      Debug.mail.println("Bouncing enabled during import because configuration specifies ignorereadonly=true");
    }

    // message header-based reasons for suppressing bounces
    if (MailUtil.shouldSuppressAutomaticResponse(mailEntryData.getEmailHeaders())) {
      return BounceMessageDisallowed.INADVISABLE;
    }

    // sanity check
    if (!ServerAdmin.getServerDataInterpreter().smtpIsEnabled()) {
      return BounceMessageDisallowed.OUTGOING_EMAIL_DISABLED;
    }

    // now test based on user and standard config properties
    if (!mailEntryData.getAuthor().isNamedAccount()) {
      // this will always be Visitor
      if (SimpleProperties.loadBoolean(serverProps, "emailreceipttovisitor", false)) {
        return getBounceMessageOkIfReturnAddressAvailable(mailEntryData);
      }
      return BounceMessageDisallowed.NOT_FOR_BUILTIN_USERS;
    }

    if (SimpleProperties.loadBoolean(serverProps, "emailreceipttouser", true)) {
      return getBounceMessageOkIfReturnAddressAvailable(mailEntryData);
    }
    return BounceMessageDisallowed.NOT_FOR_NAMED_USERS;
  }

  private static final BounceMessageSendStatus getBounceMessageOkIfReturnAddressAvailable(MailEntryData mailEntryData) {
    if (mailEntryData.getBounceMessageRecipient() == null) {
      return BounceMessageDisallowed.NO_RETURN_ADDRESS;
    }
    if (mailEntryData.getAuthor().isNamedAccount()) {
      return BounceMessageAllowed.OK_NAMED;
    } else {
      return BounceMessageAllowed.OK_BUILTIN;
    }
  }

  private static final void sendBounceMessage(MailEntryData mailEntryData,
      MessageError error, boolean toKnownAddress) throws com.bralatix.sdk.mail.MessagingException {
    // The recipient kind selects the message type, so bounces to unknown addresses can be treated
    // apart.
    final MailMessage message = MailMessage.createInstance(null,
        toKnownAddress ? MailMessage.Type.BOUNCE_KNOWN : MailMessage.Type.BOUNCE_UNKNOWN);

    message.setFrom(getBounceMessageSender(mailEntryData));
    message.addRecipient(mailEntryData.getBounceMessageRecipient(), Message.SupportedRecipientType.TO);
    message.setSubject(i18n.core("mailpost_return_receipt_unable_to_process_message_subject"));

    // HTML body from the template, falling back to a plain text body
    try {
      message.setBodyHtml(getBounceMessageBodyHtml(mailEntryData, error));
    }
    catch (Exception e) {
      Debug.logError(e, "Failed to create/set bounce message HTML body");
      // The plain text fallback repeats the subject line plus the reason; its own failure is only
      // logged, and the message is still sent.
      try {
        message.setBodyText(i18n.core("mailpost_return_receipt_unable_to_process_message_subject") + "\n\n" + error.getReason());
      }
      catch (Exception x) {
        Debug.logError(x, "Failed to set bounce message text body");
      }
    }

    // optionally include the original message in the failure report
    if (error.includeOriginalMessage()) {
      // A missing subject or body is trimmed to null before the join.
      message.addPart("original", getContentForOriginalMessage(mailEntryData),
          mailEntryData.isHTML ? "text/html" : "text/plain", ImmutableMap.of());
    }

    // signal that this message shouldn't itself result in an auto-reponse
    try {
      // Marks the bounce as automatic so receivers, including this system, do not reply to it and
      // start a loop.
      MailUtil.setHeadersForAutomaticallyGeneratedReplyMessage(message);
    } catch (com.bralatix.sdk.mail.MessagingException e) {
      Debug.logWarning(Debug.mail, e, "Unable to set headers on this bounce message for automatically generated reply");
    }

    message.send();
  }
  // end sendBounceMessage()

  /**
   * The mailbox admin address of the target project, or of the journal if there
   * is no target project; the digest sender if that is blank.
   */
  private static final String getBounceMessageSender(MailEntryData mailEntryData) {
    // Without a target project the journal's address is used; a blank address falls back to the
    // digest sender.
    final Project_ targetProj = mailEntryData.mess == null ? null : (Project_) mailEntryData.mess.getProject();
    final String ret;
    if (targetProj == null) {
      // no target project: use the journal's mailbox admin address
      ret = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getMailboxAdminAddress();
    } else {
      ret = targetProj.getSettings().getMailboxAdminAddress(mailEntryData.mess.getContext());
    }
    return StringUtils.isBlank(ret) ? ServerAdmin.getServerDataInterpreter().getDigestSender() : ret;
  }

  private static final String getContentForOriginalMessage(MailEntryData mailEntryData) {
    return StringUtil.join(Arrays.asList(StringUtils.trimToNull(mailEntryData.parts.getSubject()),
        StringUtils.trimToNull(mailEntryData.parts.getBody())), "\r\n\r\n");
  }

  /**
   * Produces the HTML body of a bounce message from the "html" block of the
   * bounce SDL template.
   */
  private static final String getBounceMessageBodyHtml(MailEntryData mailEntryData,
      MessageError error) throws IOException {
    final SdlFactory sdl = ConfigurationManager.getSdlFactory();

    final CompiledTemplate template = sdl.createTemplate(BOUNCE_MESSAGE_SDL_TEMPLATE);
    final Tag tag = template.getBlock(sdl, "html");
    final Scope scope = sdl.createScope(template, null, tag);
    // make error details available to template generation
    scope.setVariable("errorType", error.getType().name().toLowerCase());
    scope.setVariable("errorMessage", error.getReason());

    // use mailEntryData here
    scope.setVariable("headersForBounceHtml", mailEntryData.dumpHeadersForBounceMessage());
    // eval the block
    return tag.getEvalResult(scope);
  }

}
// end final class ReceivedMessageErrorUtil
