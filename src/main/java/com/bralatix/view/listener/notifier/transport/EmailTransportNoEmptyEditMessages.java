/*
 * Suppresses edit notification emails whose body contains the localized no-content-changes
 * placeholder, and leaves every other send decision to EmailTransport. skipSend reads the event
 * name from the request's event context and passes it, with the message, to the static check,
 * which the preferred-address variant also calls.
 */
package com.bralatix.view.listener.notifier.transport;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.Message;

public final class EmailTransportNoEmptyEditMessages extends EmailTransport {

    public static final boolean isEditEventAndMessageBodyContainsNoContentChanges(final String event, final Message msg) {
        if (!"edit".equals(event)) return false;

        // The match uses the localized placeholder text, so a body that shows the same placeholder
        // in other wording is not detected.
        final String no_content_changes = i18n.core("diff_no_changes_placeholder","No Content Changes");

        final String text = msg.getBodyText();

        // The plain-text part is checked first; if it is null or lacks the placeholder, the HTML
        // part decides.
        if (null != text && text.contains(no_content_changes)) return true;

        final String html = msg.getBodyHtml();

        if (null != html && html.contains(no_content_changes)) return true;

        return false;
    }

    public EmailTransportNoEmptyEditMessages(final Configuration cfg) {
        super(cfg);
    }

    // Edit notifications whose diff shows no content changes are not sent.
    @Override
    protected final boolean skipSend(final Context context, final Message msg) {
        final String event = context.getRequest().getEventContext().getEvent();

        if (isEditEventAndMessageBodyContainsNoContentChanges(event,msg)) return true;

        return super.skipSend(context,msg);
    }
}
