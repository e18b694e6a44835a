/*
 * Loops over the current user's notifications, taking either all of them or only the unread ones
 * according to the type attribute. The children run once per notification in a child scope that
 * holds the notification under a private variable, read back through getCurrentNotification. The
 * skip and max attributes and shouldContinueLoop bound the loop, and evalNones then runs with the
 * count of notifications taken.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.iter.NotificationIterator;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.live.NotificationManager;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A looping tag that iterates over notifications for the current user.
 */

public final class Notifications extends LoopTag {
    public Notifications(Configuration config) {
        super(config);
    }

    
    private static final String VAR_NOTIFICATION = "current.Notification";
    
    public static final String
        ATTR_TYPE = "type"; // values are "unread" or anything else
    
    public static final void setCurrentNotification(final Scope s, final Notification notification) {
        s.setVariable(VAR_NOTIFICATION, notification);
    }
    
    public static final Notification getCurrentNotification(final Scope s) {
        return (Notification)s.getVariable(VAR_NOTIFICATION);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        int loopcounter = 0;
        final Scope s = scope.create(this);
        
        try {
            final NotificationIterator iter = getNotificationIterator(scope);
            if (iter != null) {
                applySkipAttribute(scope, iter);
                final int max = getMaxAttribute(scope);
                while(iter.hasNext()) {
                    
                    setCurrentNotification(s, iter.nextNotification());
                    
                    // The notification is stored before this check, and the post-increment passes
                    // the count before this item. So a break leaves the counter one past the
                    // number of items whose children were evaluated.
                    if ( ! shouldContinueLoop(loopcounter++, iter, s, max))
                        break;
                    
                    evalChildren(s, out);
                }
            }
        } catch ( AuthenticationException e ) {
            // The denied attribute picks the reaction: "login" bails and returns before evalNones,
            // "error" rethrows the failure as a MessageException, and any other value swallows it
            // so that evalNones still runs.
            String denied = getAttributeValue( "denied", scope, null );
            if ( "login".equals(denied) ) {
                e.bail( scope.getContext() );
                return;
            } else if ( "error".equals( denied ) ) {
                throw new MessageException( e.getMessage() );
            } 
        }
        
        evalNones(loopcounter, s, out);
    }
    
    protected NotificationManager getNotifications(final Scope scope) throws AuthenticationException {
        return scope.getContext().getPersonal().getNotifications();
    }
    
    protected NotificationIterator getNotificationIterator(final Scope scope) throws AuthenticationException {
        final NotificationManager mgr = getNotifications(scope);
        final String type = getAttributeValue(ATTR_TYPE, scope, "all");
        // Only the exact value "unread" selects unread notifications; the default "all" and every
        // other value fall through to getAll.
        if ("unread".equals(type)) {
            return mgr.getUnread();
        } else {
            return mgr.getAll();
        }
    }
}
