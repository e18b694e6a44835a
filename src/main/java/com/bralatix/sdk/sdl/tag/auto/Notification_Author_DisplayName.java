/*
 * Writes the display name of the author of the Notification current in the scope; unlike the
 * profile tags, no context is passed, because this getter takes no arguments.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Notification_Author_DisplayName
        extends Tag {

    public Notification_Author_DisplayName(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(Notification.class).getAuthor().getDisplayName());
    }
}
