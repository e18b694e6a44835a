/*
 * Holds the context, original message, headers and two flags for one incoming mail and hands them
 * out through the FilterContext getters; all fields are final, so the values are fixed when the
 * object is built.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.mail.FilterContext;

import javax.mail.Message;

public final class FilterContext_ implements FilterContext {
  private final Context context;
  private final Message message;
  private final EmailHeaders headers;
  /**
   * Returned by isMboxImport and set from the constructor's isImport argument.
   */
  private final boolean isImport;
  private final boolean fromServerMailbox;

  public FilterContext_(Context context, Message message, EmailHeaders headers, boolean isImport, boolean fromServerMailbox) {
    this.context = context;
    this.isImport = isImport;
    this.headers = headers;
    this.message = message;
    this.fromServerMailbox = fromServerMailbox;
  }

  @Override
  public final Context getContext() {
    return context;
  }

  @Override
  public final Message getOriginalMessage() {
    return message;
  }

  @Override
  public final EmailHeaders getHeaders() {
    return headers;
  }

  @Override
  public final boolean isMboxImport() {
    return isImport;
  }

  @Override
  public final boolean wasFromServerMailbox() {
    return fromServerMailbox;
  }
}
