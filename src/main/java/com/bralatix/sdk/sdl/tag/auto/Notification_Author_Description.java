/*
 * Writes the description of the current Notification's author, found by asking the scope for its
 * current Notification by class, then calling getAuthor, all deferred in a lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Notification_Author_Description
        extends Tag {

    public Notification_Author_Description(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(Notification.class).getAuthor().getDescription());
    }
}
