/*
 * Writes the preferred email of the author of the Notification stored under current.Notification;
 * the address is looked up with the scope's context, and runtime failures are logged instead of
 * thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <P>
 * SDL Tag: &lt;SDL:Notification_Author_PreferredEmail&gt;
 * </P>
 * 
 * <P>
 * Get the preferred email address of the notification author.
 * </P>
 */
public final class Notification_Author_PreferredEmail extends Tag {

    public final void eval(Scope scope, PrintWriter writer) throws IOException {
	try {
	    write_if_not_null(writer, ((Notification) scope.getVariable("current.Notification", Notification.class))
		.getAuthor()
		.getPreferredEmail(scope.getContext()));
	} catch (NullPointerException npe) {
	    // A null from getVariable or getAuthor makes the chain throw, and it is handled here.
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
	}
    }
}
