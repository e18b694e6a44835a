/*
 * Answers a template condition with isAutomatic of the NotificationProfile the scope currently
 * holds, looked up by class through getCurrent inside a lambda, with false also handed to the
 * helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class NotificationProfile_Automatic
        extends BooleanTag {

    public NotificationProfile_Automatic(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {

        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(NotificationProfile.class).isAutomatic(), false);
    }
}
