/*
 * Tests isDefault on the NotificationProfile found through scope.getCurrent by class; the lookup
 * is deferred in a lambda, and the helper also receives false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class NotificationProfile_Default
        extends BooleanTag {

    public NotificationProfile_Default(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {

        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(NotificationProfile.class).isDefault(), false);
    }
}
