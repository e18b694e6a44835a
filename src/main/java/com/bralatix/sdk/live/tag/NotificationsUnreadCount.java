/*
 * Prints the current user's unread notification count, and prints nothing for users without a
 * named account.
 */
package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class NotificationsUnreadCount extends Tag {
    public NotificationsUnreadCount(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        if (scope.getContext().getUser().isNamedAccount()) {
            // The count is printed as plain text with no surrounding markup.
            out.print(scope.getContext().getPersonal().getNotifications().getUnreadCount());
        }
    }
}
