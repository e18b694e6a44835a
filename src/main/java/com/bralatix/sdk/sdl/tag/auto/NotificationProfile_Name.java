/*
 * Writes the name of the NotificationProfile current in the scope; unlike the display-name tags,
 * it passes no context and calls getName on the profile directly inside the lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class NotificationProfile_Name
        extends Tag {

    public NotificationProfile_Name(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(NotificationProfile.class).getName());
    }
}
