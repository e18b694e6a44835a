/*
 * Writes the name of the author of the Notification kept in the scope variable
 * current.Notification; runtime failures during lookup or writing are logged as warnings rather
 * than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <P>
 * SDL Tag: &lt;SDL:Notification_Author_Name&gt;
 * </P>
 * 
 * <P>
 * Get the name of the notification author.
 * </P>
 */
public final class Notification_Author_Name extends Tag {

    public final void eval(Scope scope, PrintWriter writer) throws IOException {
	try {
	    write_if_not_null(writer, ((Notification) scope.getVariable("current.Notification", Notification.class))
		.getAuthor()
		.getName());
	} catch (NullPointerException npe) {
	    // Logs the missing-object warning when the notification or its author is null.
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
	}
    }
}
