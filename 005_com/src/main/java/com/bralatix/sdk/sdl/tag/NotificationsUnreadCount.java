package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * An SDL tag displaying the number of unread notifications for the logged in user. 
 */
public final class NotificationsUnreadCount extends Tag {
    public NotificationsUnreadCount(Configuration config) {
        super(config);
    }


    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        if (scope.getContext().getUser().isNamedAccount()) {
            // Prints nothing, not zero, for anonymous users.
            out.print(scope.getContext().getPersonal().getNotifications().getUnreadCount());
        }
    }

}
