/*
 * Writes the id of the author of the Notification under current.Notification, converted to text
 * with String.valueOf before it is written; failures are logged as warnings.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <P>
 * SDL Tag: &lt;SDL:Notification_Author_Id&gt;
 * </P>
 * 
 * <P>
 * Returns the user's ID
 * </P>
 */
public final class Notification_Author_Id extends Tag {

    public final void eval(Scope scope, PrintWriter writer) throws IOException {
	try {
	    // String.valueOf wraps the whole chain, so a null notification or author still throws
	    // inside it and is caught below.
	    write_if_not_null(writer, String.valueOf(((Notification) scope.getVariable("current.Notification", Notification.class))
		.getAuthor()
		.getId()));
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
	}
    }
}
