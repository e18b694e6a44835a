/*
 * Writes the full name of the current Notification's author, with the lookup chain of scope,
 * Notification, author and full name wrapped in a lambda handed to the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Notification_Author_FullName
        extends Tag {

    public Notification_Author_FullName(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(Notification.class).getAuthor().getFullName());
    }
}
