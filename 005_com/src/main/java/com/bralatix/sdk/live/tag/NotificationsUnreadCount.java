package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <ul>
 * <li><code>
 * <pre>
 * &lt;live:notifications-unread-count/&gt; displays the number of unread notifications.
 * </pre>
 * </code>
 * </ul>
 *
 */
public final class NotificationsUnreadCount extends Tag {

    /**
     * Prints nothing at all, not zero, for users without a named account.
     */
    @Override
    public final void eval(Scope scope, PrintWriter out)
            throws IOException
    {
        if (scope.getContext().getUser().isNamedAccount()) {
            out.print(scope.getContext().getPersonal().getNotifications().getUnreadCount());
        }
    }
}
