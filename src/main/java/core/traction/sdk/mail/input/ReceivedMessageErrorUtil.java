/*
 * Handles a received mail message that could not be processed: it classifies the failure, decides
 * whether a bounce reply may be sent, sends one, and appends the message to a dead-letter file.
 * bounceAndSaveInDeadLetter is the entry point: it settles the reason text, asks
 * getBounceMessageSendStatus for a status object, and if allowed sends a bounce built from
 * getMessageError. The HTML body comes from an SDL template, with a plain-text fallback. Any
 * failure while preparing or sending the bounce is logged and swallowed, so the dead-letter save
 * still follows. The dead-letter writer is synchronized on the class, so concurrent failures
 * append whole records.
 */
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
import tsi.config.MimeTypeManager;

/** Utility for dealing with errors that occur when handling a received mail message */
public final class ReceivedMessageErrorUtil {

  /**
   * The lower-cased constant name is passed to the bounce template as errorType, for example
   * NO_ROUTING becomes "no_routing".
   */
  public static enum MessageErrorType { READ_FAILURE, SECURITY, NO_ROUTING, OTHER }

  /**
   * Immutable result of classifying a failure; sendBounceMessage reads its type, reason and
   * attachment flag.
   */
  public static final class MessageError {
    private final MessageErrorType type;
    private final String reportedReason;
    private final boolean includeOriginalMessage;

    /**
     * A null type throws; a blank reason is replaced by the localized
     * generic_error_no_details_message text, so callers never have to pass one.
     */
    public static final MessageError createInstance(MessageErrorType type, String reportedReason,
                                                    boolean includeOriginalMessage){
      Objects.requireNonNull(type, "error type");
      return new MessageError(type, StringUtils.defaultIfBlank(reportedReason,
              i18n.core("generic_error_no_details_message")), includeOriginalMessage);
    }
    private MessageError(MessageErrorType type, String reportedReason,
                         boolean includeOriginalMessage){
      this.type = type;
      this.reportedReason = reportedReason;
      this.includeOriginalMessage = includeOriginalMessage;
    }
    public final MessageErrorType getType(){ return type; }
    public final String getReason(){ return reportedReason; }
    /**
     * When true, sendBounceMessage attaches the original subject and body as an extra part.
     */
    public final boolean includeOriginalMessage(){ return includeOriginalMessage; }
  }

  /**
   * Resolved to a real path through Engine.config.getMappedSystemFile each time a message is
   * saved.
   */
  private static final String DEAD_LETTER_FILE_NAME = "dead.letter";

  /** Returns the MessageError object with the MessageErrorType and reported reason string.
    * @param error the exception that caused the problem, or null if the problem has no associated exception.
    * @param reason an English message from the caller */
  public static final MessageError getMessageError(Exception error, String reason){
    // A null error fails every instanceof check here and in isReadFailure, so it ends as OTHER
    // with the caller's reason.
    if(error instanceof NoMailEntryRoutingException){
      return MessageError.createInstance(MessageErrorType.NO_ROUTING, error.getMessage(), true);
    }

    // The wrapper is replaced by its cause so the checks below classify the cause; a cause that is
    // neither a security error nor a read failure ends as OTHER.
    if(error instanceof SubmitAuthenticationException){
      Exception cause = ((SubmitAuthenticationException) error).getCause(); // Could be MessageException or SecurityException
      /** @TODO What is the better return message in case of MessageException? */
      error = cause;
    }
    // Security and routing failures attach the original message; the read-failure and OTHER cases
    // below do not.
    if(error instanceof TractionSecurityException){
      return MessageError.createInstance(MessageErrorType.SECURITY, error.getMessage(), true);
    }
    if(isReadFailure(error)){
      return MessageError.createInstance(MessageErrorType.READ_FAILURE, error.getMessage(), false);
    }
    return MessageError.createInstance(MessageErrorType.OTHER, reason, false);
  }

  /**
   * Walks the whole cause chain, so a RuntimeException wrapping an IOException counts as a read
   * failure; null returns false.
   */
  public static final boolean isReadFailure(Exception error){
    for(Throwable e = error ; e != null ; e = e.getCause()){
      if( (e instanceof IOException) || (e instanceof MessagingException) )return true;
    }
    return false;
  }

  /** Bounces the given received message back to the user (if we can and as configured to do so)
    * and writes the received message to the file dead.letter.
    * @param mailEntryData a MailEntryData for the received message
    * @param error the exception associated with the error, or null if no exception
    * @param reason an English language reason that this message is being ignored; may be ignored if error provided */
  public final static void bounceAndSaveInDeadLetter(MailEntryData mailEntryData, Exception error, String reason){
    // The reason is settled first so both log lines and an OTHER-type bounce use the same text.
    reason = getFinalReason(error, reason);

    try{
      // Status lookup is inside the try, so a configuration error is only logged and the
      // dead-letter save below still runs.
      BounceMessageSendStatus status = getBounceMessageSendStatus(mailEntryData);
      if(status.shouldSend()){
        Debug.logInfo("Ignoring and bouncing received email message " + mailEntryData + ": " + reason);
        // toKnownAddress is true only for OK_NAMED and selects the BOUNCE_KNOWN message type.
        sendBounceMessage(mailEntryData, getMessageError(error, reason), status.toKnownAddress());
      }else{
        Debug.logInfo("Ignoring (but not bouncing: " + status.getReasonNotToSend() + ") received email message " +
                mailEntryData + ": " + reason);
      }
    }catch(Exception e){
      Debug.logError(e, "Unxpected error while preparing or sending bounce message");
    }

    // Runs whether the bounce was sent, skipped or failed.
    saveInDeadLetterFile(mailEntryData);
  }
  /**
   * Precedence: a TractionRuntimeException's own message wins. A SubmitException yields its
   * cause's message only when the cause is a MessageException or TractionSecurityException.
   * Otherwise the caller's reason is used, or localized internal-error text if that is blank.
   */
  private final static String getFinalReason(Exception error, String reason){
    if(error instanceof TractionRuntimeException)return error.getMessage();
    if(error instanceof SubmitException){
      Throwable cause = error.getCause();
      if(cause instanceof MessageException)return cause.getMessage();
      if(cause instanceof TractionSecurityException)return cause.getMessage();
    }
    if(StringUtils.isBlank(reason))return i18n.core("bounced_message_failure_internal_error");
    return reason;
  }

  //====================
  // The file to which we save received message that we could not process
  //====================

  private final synchronized static void saveInDeadLetterFile(MailEntryData mailEntryData){
    File deadLetterFile = Engine.config.getMappedSystemFile(DEAD_LETTER_FILE_NAME);
    Debug.logInfo(i18n.core("mailpost_deadletter_save_message", new String[]{deadLetterFile.getPath()}));
    // Opened read-write and positioned at the current end, so each call appends one record after
    // any earlier ones.
    try (BufferedRandomAccessFile ra = new BufferedRandomAccessFile(deadLetterFile, "rw")){
      long len = ra.length();
      ra.seek(len);
      // Records are separated by a CRLF and a line of 80 '=' characters. The first record in an
      // empty file starts with just a CRLF and then the subject.
      if(len > 0){
        ra.writeBytes("\r\n"); // Add line break at beginning if there's anything else in the file
        ra.writeBytes(StringUtils.repeat('=', 80));
      }
      ra.writeBytes("\r\n");
      ra.writeBytes(getErrorSubject(mailEntryData));
      ra.writeBytes("\r\n");
      String body = mailEntryData.parts.getBody();
      if(body != null)ra.writeBytes(body);
    }catch(Exception e){
      // The body is echoed to the debug log so its content is kept even when the file write fails.
      Debug.logError(e, "There was a problem saving the message " + getErrorSubject(mailEntryData) +
              " to " + deadLetterFile);
      Debug.log.println(mailEntryData.parts.getBody());
    }
  }
  /**
   * Prefers the parsed subject, then the entry's own subject field, then the literal "(No
   * Subject)".
   */
  private final static String getErrorSubject(MailEntryData mailEntryData){
    String subj = mailEntryData.parts.getSubject();
    if(StringUtils.isNotBlank(subj))return subj;
    if(StringUtils.isBlank(mailEntryData.subject))return "(No Subject)";
    return mailEntryData.subject;
  }

  //====================
  // Sending bounce message
  //====================

  /** Methods defined in both implementing enums so that we can use them in code without knowing more. */
  private interface BounceMessageSendStatus {
    public boolean shouldSend();
    public String getReasonNotToSend();
    public boolean toKnownAddress();
  }
  private static enum BounceMessageAllowed implements BounceMessageSendStatus {
    /**
     * OK_NAMED is for named accounts and OK_BUILTIN for others such as Visitor; only the former
     * reports a known address.
     */
    OK_NAMED(true), OK_BUILTIN(false);

    private final boolean named;
    private BounceMessageAllowed(boolean named){ this.named = named; }
    @Override public final boolean shouldSend(){ return true; }
    @Override public final String getReasonNotToSend(){ return null; }
    @Override public final boolean toKnownAddress(){ return named; };
  }
  /**
   * Each constant carries the text logged in the "not bouncing" info line.
   */
  private static enum BounceMessageDisallowed implements BounceMessageSendStatus {
    OUTGOING_EMAIL_DISABLED("outgoing email is disabled"),
    IMPORT("bouncing disabled during mailbox import unless ignorereadonly=true is set in Traction.properties"),
    INADVISABLE("message headers make auto-responses inadvisable"),
    NOT_FOR_BUILTIN_USERS("bouncing disabled for messages from Visitor"),
    NOT_FOR_NAMED_USERS("bouncing disabled for messages from named user accounts"),
    NO_RETURN_ADDRESS("no return address could be determined");

    private final String reason;
    private BounceMessageDisallowed(String reason){
      this.reason = reason;
    }
    @Override public final boolean shouldSend(){ return false; }
    @Override public final String getReasonNotToSend(){ return reason; }
    @Override public final boolean toKnownAddress(){ return false; }
  }

  /**
   * Checks run in order and the first match wins: import, suppression headers, SMTP, then author
   * kind. For example, an imported message without ignorereadonly=true returns IMPORT even if SMTP
   * is also disabled.
   */
  private final static BounceMessageSendStatus getBounceMessageSendStatus(MailEntryData mailEntryData){
    GetProperty serverProps = ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults();
    if(mailEntryData.imported){
      if( ! SimpleProperties.loadBoolean(serverProps, "ignorereadonly", false)){
        return BounceMessageDisallowed.IMPORT;
      }
      Debug.mail.println("Bouncing enabled during import because configuration specifies ignorereadonly=true");
    }
    if(MailUtil.shouldSuppressAutomaticResponse(mailEntryData.getEmailHeaders())){
      return BounceMessageDisallowed.INADVISABLE;
    }
    if( ! ServerAdmin.getServerDataInterpreter().smtpIsEnabled()){
      return BounceMessageDisallowed.OUTGOING_EMAIL_DISABLED;
    }
    // Defaults differ: non-named authors get no bounce unless emailreceipttovisitor is true, while
    // named users get one unless emailreceipttouser is false.
    if( ! mailEntryData.getAuthor().isNamedAccount()){
      // When a message from a non-user fails to be added, the response depends on specified configuration
      if(SimpleProperties.loadBoolean(serverProps, "emailreceipttovisitor", false)){
        return getBounceMessageOkIfReturnAddressAvailable(mailEntryData);
      }
      return BounceMessageDisallowed.NOT_FOR_BUILTIN_USERS;
    }
    // Entries from registered users
    if(SimpleProperties.loadBoolean(serverProps, "emailreceipttouser", true)){
      return getBounceMessageOkIfReturnAddressAvailable(mailEntryData);
    }
    return BounceMessageDisallowed.NOT_FOR_NAMED_USERS;
  }
  /**
   * Even when configuration allows a bounce, a null recipient turns it into NO_RETURN_ADDRESS.
   */
  private final static BounceMessageSendStatus getBounceMessageOkIfReturnAddressAvailable(MailEntryData mailEntryData){
    if(mailEntryData.getBounceMessageRecipient() == null){
      return BounceMessageDisallowed.NO_RETURN_ADDRESS;
    }
    return mailEntryData.getAuthor().isNamedAccount()  ?  BounceMessageAllowed.OK_NAMED : BounceMessageAllowed.OK_BUILTIN;
  }

  private final static void sendBounceMessage(MailEntryData mailEntryData, MessageError error, boolean toKnownAddress)
          throws com.bralatix.sdk.mail.MessagingException {
    MailMessage message = MailMessage.createInstance(null, toKnownAddress ?
            MailMessage.Type.BOUNCE_KNOWN : MailMessage.Type.BOUNCE_UNKNOWN);
    message.setFrom(getBounceMessageSender(mailEntryData));
    message.addRecipient(mailEntryData.getBounceMessageRecipient(), Message.SupportedRecipientType.TO);
    message.setSubject(i18n.core("mailpost_return_receipt_unable_to_process_message_subject"));
    // If rendering the HTML body fails, a plain-text body of the subject text plus the reason is
    // used. If that also fails, the message is still sent without a body.
    try{
      message.setBodyHtml(getBounceMessageBodyHtml(mailEntryData, error));
    }catch(Exception e){
      Debug.logError(e, "Failed to create/set bounce message HTML body");
      try{
        message.setBodyText(i18n.core("mailpost_return_receipt_unable_to_process_message_subject") +
                "\n\n" + error.getReason());
      }catch(Exception x){
        Debug.logError(x, "Failed to set bounce message text body");
      }
    }
    // Only NO_ROUTING and SECURITY errors set this flag.
    if(error.includeOriginalMessage()){
      message.addPart("original", getContentForOriginalMessage(mailEntryData),
              // We could use ContentType#getSubType like mainbox but HTML/plain text is probably as good
              mailEntryData.isHTML ? MimeTypeManager.MIME_TYPE_HTML : MimeTypeManager.MIME_TYPE_PLAIN_TEXT,
              ImmutableMap.of());
    }
    // A failure here only logs a warning; the bounce is still sent.
    try{
      MailUtil.setHeadersForAutomaticallyGeneratedReplyMessage(message);
    }catch(com.bralatix.sdk.mail.MessagingException e){
      Debug.logWarning(Debug.mail, e, "Unable to set headers on this bounce message for automatically generated reply");
    }
    // Send failures propagate to the catch in bounceAndSaveInDeadLetter.
    message.send();
  }

  /**
   * Uses the target project's mailbox admin address when the entry's mess has a project, otherwise
   * the journal-wide address.
   */
  private final static String getBounceMessageSender(MailEntryData mailEntryData){
    Project_ targetProj = mailEntryData.mess == null ? null : (Project_) mailEntryData.mess.getProject();
    String ret;
    if(targetProj == null){
      ret = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getMailboxAdminAddress();
    }else{
      ret = targetProj.getSettings().getMailboxAdminAddress(mailEntryData.mess.getContext());
    }
    // Fall back to the server digest sender if the journal setting is blank
    if(StringUtils.isBlank(ret))ret = ServerAdmin.getServerDataInterpreter().getDigestSender();
    return ret;
  }

  /**
   * Joins the trimmed subject and body with two CRLFs; a blank subject or body is reduced to null
   * before the join.
   */
  private final static String getContentForOriginalMessage(MailEntryData mailEntryData){
    return StringUtil.join(Arrays.asList(
            StringUtils.trimToNull(mailEntryData.parts.getSubject()),
            StringUtils.trimToNull(mailEntryData.parts.getBody())),
            "\r\n\r\n"); // 2 new lines
  }

  private static final String BOUNCE_MESSAGE_SDL_TEMPLATE = "com.bralatix.sdl.misc.bounce";

  /**
   * Renders the template's "html" block in a global scope holding errorType, errorMessage and a
   * header dump. Any exception, including the declared IOException, sends sendBounceMessage to its
   * plain-text fallback.
   */
  private final static String getBounceMessageBodyHtml(MailEntryData mailEntryData, MessageError error) throws IOException {
    SdlFactory sdl = ConfigurationManager.getSdlFactory();
    CompiledTemplate template = sdl.getCompiledTemplate(BOUNCE_MESSAGE_SDL_TEMPLATE);
    /** @TODO Get a constant or enum. */
    Tag tag = template.getBlock("html");
    Scope scope = sdl.createGlobalScope(template, null, tag);
    scope.setVariable("errorType", error.getType().name().toLowerCase());
    scope.setVariable("errorMessage", error.getReason());
    scope.setVariable("headersForBounceHtml", mailEntryData.dumpHeadersForBounceMessage());
    return tag.getEvalResult(scope);
  }
}
