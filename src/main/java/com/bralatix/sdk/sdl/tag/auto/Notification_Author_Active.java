/*
 * Tests whether the author of the scope's current Notification is active, reaching it through
 * getCurrent by class and getAuthor inside a lambda, with false also given to the helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Notification_Author_Active
        extends BooleanTag {

    public Notification_Author_Active(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {

        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(Notification.class).getAuthor().isActive(), false);
    }
}
