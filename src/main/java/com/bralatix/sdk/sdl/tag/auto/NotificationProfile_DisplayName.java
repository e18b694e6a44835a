/*
 * Writes the display name of the scope's current NotificationProfile; the scope's context is
 * passed to getDisplayName, so the profile receives the context of the current evaluation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class NotificationProfile_DisplayName
        extends Tag {

    public NotificationProfile_DisplayName(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(NotificationProfile.class).getDisplayName(scope.getContext()));
    }
}
