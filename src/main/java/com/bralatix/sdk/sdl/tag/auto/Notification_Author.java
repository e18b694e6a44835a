/*
 * Supplies the user for a user tag: the author of the notification currently held in the scope,
 * read inside the inherited default error handling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

public final class Notification_Author
        extends AbstractUserTag {

    public Notification_Author(Configuration configuration) {
        super(configuration);
    }

    /**
     * The notification is found by its class in the scope, so each call uses whichever
     * Notification is current then.
     */
    @Override
    protected final User getUser(Scope scope) {

        // Null is the fallback if the author lookup fails.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrent(Notification.class).getAuthor(), null);
    }
}
