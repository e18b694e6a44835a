package core.traction.sdk.mail.input;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;

/**
 * Exception to indicate that the addressing on a message is such that an entry
 * cannot be posted to any specific project. Under normal circumstances, when
 * this exception occurs on message receipt, Traction should bounce / auto
 * reply with a receipt email informing the sender.
 */
public class NoMailEntryRoutingException extends MessageException {
  /**
   * Fixed so serialized instances stay compatible across builds.
   */
  private static final long serialVersionUID = 815414707670081296L;

  public NoMailEntryRoutingException() {
    // The message is a localized, user-facing text, so getFinalReason can pass it straight into a
    // bounce.
    super(i18n.core("bounced_message_no_routing"));
  }

}
