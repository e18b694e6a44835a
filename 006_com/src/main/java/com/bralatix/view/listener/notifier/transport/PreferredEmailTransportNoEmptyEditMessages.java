package com.bralatix.view.listener.notifier.transport;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.mail.Message;

public final class PreferredEmailTransportNoEmptyEditMessages extends PreferredEmailTransport {
  @Override
  protected final boolean skipSend(Context context, Message message) {
    // Basically, we refuse to send any blank emails for 'edit' events -
    // no matter the notification settings.  Administrateive actions like
    // move/rename/delete still show up.  So do all other types - like snippet
    // deltas - so long as the delta is worth commenting on.
    if (EmailTransportNoEmptyEditMessages.isEditEventAndMessageBodyContainsNoContentChanges(context.getRequest()
                                                                                                   .getEventContext()
                                                                                                   .getEvent(),
                                                                                            message))
      return true; // always skip when it is an edit event and no content change
    // Anything not caught above falls back to the preferred-email transport's own skip rules.
    return super.skipSend(context, message);
  }
}
