/*
 * Entry tag of type "document" whose document id comes from the notification that the
 * Notifications loop stored in scope, or null outside such a loop.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;

public final class NotificationDocument extends EntryTag {
    public NotificationDocument(Configuration config) {
        super(config);
    }


    @Override
    public final String getType(final Scope scope) {
        return "document";
    }
    
    @Override
    public final String getDocumentId(final Scope scope) {
        final Notification notification = Notifications.getCurrentNotification(scope);
        if (null == notification) return null;
        else return notification.getDocumentId();
    }

}
