/*
 * Writes the getDisplayNameForEdit result of the NotificationProfile current in the scope, passing
 * the scope's context, through a lambda given to the inherited write helper with the scope and
 * writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class NotificationProfile_DisplayNameForEdit
        extends Tag {

    public NotificationProfile_DisplayNameForEdit(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(NotificationProfile.class).getDisplayNameForEdit(scope.getContext()));
    }
}
