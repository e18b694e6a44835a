package core.traction.sdk.mail.input;

/**
 * Handles errors for messages received into Traction, for example by
 * <ul>
 * <li>sending an automatically generated bounce message back to the message's
 * sender
 * <li>capturing the erroneous message in dead.letter, a special file in
 * Traction's mapped files area
 * </ul>
 */

public interface ReceivedMessageErrorHandler {

  /**
   * Handle the error.
   *
   * @param mailEntryData
   *          - Traction's internal representation of the incoming message
   * @param error
   *          - an Exception representing the failure; this may be a
   *          TractionRuntimeException with a message that's suitable for
   *          display to users
   * @param reason
   *          - an optional String giving a user-centric reason for the
   *          failure
   */
  public void handleError(MailEntryData mailEntryData, Exception error,
      String reason);

}
// end interface ReceivedMessageErrorHandler
