/*
 * Loops over the current user's notifications, making each one the current Notification. Nested
 * tags such as NotificationDocument read that current value. The type attribute selects unread
 * notifications only, or else all of them.
 */
package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.NotificationIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.live.NotificationManager;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TractionIteratorLoopTag;

/**
 * Loops over the current user's notifications. With type="unread" only the
 * unread notifications are visited.
 */
public final class NotificationsTag extends TractionIteratorLoopTag<Notification, NotificationIterator> {

    public static final String ATTR_TYPE = "type";

    public NotificationsTag(final Configuration config) {
        super(config);
    }

    @Override
    protected final NotificationIterator getTractionIterator(final Scope scope, final Scope localScope) {
        final NotificationManager mgr = scope.getContext().getPersonal().getNotifications();
        // An absent type attribute defaults to "all".
        final String type = getAttributeValue(ATTR_TYPE, scope, "all");
        // Only the exact, case-sensitive value "unread" filters; any other value, such as
        // "Unread", lists all notifications.
        if ("unread".equals(type)) {
            return mgr.getUnread();
        }

        return mgr.getAll();
    }

    @Override
    protected final void modifyScope(final Scope scope, final TractionIterator.Provider<Notification,NotificationIterator> values, final Notification notification, final int loopCounter) {
        // The previous current notification is overwritten and is not restored here.
        scope.setCurrent(Notification.class, notification);
    }
}
