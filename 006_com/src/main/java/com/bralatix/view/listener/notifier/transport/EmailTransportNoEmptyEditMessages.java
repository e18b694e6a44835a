package com.bralatix.view.listener.notifier.transport;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.Message;

public final class EmailTransportNoEmptyEditMessages extends EmailTransport {
  @Override
  protected final boolean skipSend(Context context, Message message) {
    // Basically, we refuse to send any blank emails for 'edit' events -
    // no matter the notification settings.  Administrateive actions like
    // move/rename/delete still show up.  So do all other types - like snippet
    // deltas - so long as the delta is worth commenting on.
    if (isEditEventAndMessageBodyContainsNoContentChanges(context.getRequest().getEventContext().getEvent(),
                                                          message))
      return true; // always skip when it is an edit event and no content change
    // Non-empty edits and other events still go through the parent transport's usual skip rules.
    return super.skipSend(context, message);
  }

  public static final boolean isEditEventAndMessageBodyContainsNoContentChanges(String event,
                                                                                Message message)
  {
    // Only the edit event is filtered; every other event passes through to the parent's rules.
    if (!"edit".equals(event)) return false; // only for edit events

    String bodyText, noContentChanges = i18n.core("diff_no_changes_placeholder",
                                                  "No Content Changes");
    // The placeholder is looked up through i18n, so the match follows the localized diff text;
    // either the text or the HTML body containing it triggers the skip.
    if ((bodyText = message.getBodyText()) != null && bodyText.contains(noContentChanges)) return true;
    if ((bodyText = message.getBodyHtml()) != null && bodyText.contains(noContentChanges)) return true;
    return false;
  }
}
