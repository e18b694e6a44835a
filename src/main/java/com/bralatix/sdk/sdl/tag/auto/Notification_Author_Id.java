/*
 * Writes the id of the current Notification's author as text; String.valueOf converts it inside
 * the lambda, so an id of 42 reaches the write helper as "42".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Notification_Author_Id
        extends Tag {

    public Notification_Author_Id(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrent(Notification.class).getAuthor().getId()));
    }
}
