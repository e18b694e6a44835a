/*
 * Combines the same no-content-changes edit filter with a wrapped PreferredEmailTransport built
 * from the same configuration. Address and notification profile lookups are delegated to that
 * inner transport. skipSend returns true for empty edit diffs before it asks the inner transport,
 * so this class's inherited skipSend is never consulted.
 */
package com.bralatix.view.listener.notifier.transport;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.mail.Message;

import java.util.Collection;

public final class PreferredEmailTransportNoEmptyEditMessages extends EmailTransport {

    private final PreferredEmailTransport preferred;
    public PreferredEmailTransportNoEmptyEditMessages(final Configuration cfg) {
        super(cfg);
        // The inner transport is created once per instance and is shared by all three delegating
        // methods.
        preferred = new PreferredEmailTransport(cfg);
    }

    public final String getEmailAddress(final Context context, final NotificationProfile np) {
        return preferred.getEmailAddress(context,np);
    }

    public Collection<? extends NotificationProfile> getNotificationProfiles(Context context, User user) {
        return preferred.getNotificationProfiles(context, user);
    }

    // Edit notifications whose diff shows no content changes are not sent; otherwise the preferred transport decides.
    @Override
    protected final boolean skipSend(final Context context, final Message msg) {
        final String event = context.getRequest().getEventContext().getEvent();

        if (EmailTransportNoEmptyEditMessages.isEditEventAndMessageBodyContainsNoContentChanges(event,msg)) return true;

        return preferred.skipSend(context,msg);
    }
}
