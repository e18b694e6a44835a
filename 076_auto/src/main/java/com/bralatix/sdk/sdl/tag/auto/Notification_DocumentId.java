/*
 * Writes the document id of the Notification held in current.Notification; a missing notification
 * raises a NullPointerException, logged as a missing-object warning, and other runtime errors are
 * logged as unexpected evaluation errors.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <P>
 * SDL Tag: &lt;SDL:Notification_DocumentId&gt;
 * </P>
 * 
 * <P>
 * The document ID associated with this notification
 * </P>
 */
public final class Notification_DocumentId extends Tag {

    public final void eval(Scope scope, PrintWriter writer) throws IOException {
	try {
	    write_if_not_null(writer, ((Notification) scope.getVariable("current.Notification", Notification.class)).getDocumentId());
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    // Other runtime exceptions, such as a ClassCastException from the cast to Notification,
	    // are logged here.
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
	}
    }
}
