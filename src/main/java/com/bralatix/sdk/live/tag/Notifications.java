package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.NotificationIterator;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.live.NotificationManager;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

/**
 * All notifications, or only the unread ones when type="unread".
 *
 * <ul>
 * <li><code>&lt;live:notifications/&gt;</code>
 * <li><code>&lt;live:notifications type="unread"/&gt;</code>
 * </ul>
 *
 */
public class Notifications extends IteratorLoopTag<Notification, Notifications.NotificationsProvider> {
    public Notifications(Configuration config)
    {
        super(config);
    }

    
    private static final String VAR_NOTIFICATION = "current.Notification";

    public static final String ATTR_TYPE = "type";
    
    /**
     * getCopy lets the loop obtain an independent copy of the iterator rather than consuming the
     * original.
     */
    public static final class NotificationsProvider extends TractionIteratorProvider<Notification, NotificationIterator> {
        public NotificationsProvider(NotificationIterator iter) {
            super(iter);
        }

        @Override
        protected final NotificationIterator getCopy(NotificationIterator iter) {
            return iter.copy();
        }
    }

    public static final void setCurrentNotification(Scope scope, Notification notification) {
        scope.setVariable(VAR_NOTIFICATION, notification);
    }
    
    /**
     * Read by NotificationDocument to find the document of the notification now in the loop.
     */
    public static final Notification getCurrentNotification(Scope scope) {
        return scope.getVariable(VAR_NOTIFICATION, Notification.class);
    }
    
    /**
     * Unlike the operation tags, this does not check for a named account before reading personal
     * notifications.
     */
    @Override
    protected NotificationsProvider getValues(Scope scope, Scope localScope)
    {
        final NotificationManager mgr = scope.getContext().getPersonal().getNotifications();
        // Only the exact value "unread" filters; any other value, including a typo, lists all
        // notifications.
        final String type = getAttributeValue(ATTR_TYPE, scope, "all");
        if ("unread".equals(type)) {
            return new NotificationsProvider(mgr.getUnread());
        }
        else {
            return new NotificationsProvider(mgr.getAll());
        }
    }

    @Override
    protected void modifyScope(Scope scope, NotificationsProvider values,
            Notification notification, int loopCounter)
    {
        setCurrentNotification(scope, notification);
    }
}
