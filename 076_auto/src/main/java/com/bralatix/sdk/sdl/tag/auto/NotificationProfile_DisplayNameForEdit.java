/*
 * Writes the edit display name of the NotificationProfile found under current.NotificationProfile,
 * computed with the scope's context; runtime errors are logged as warnings, while an IOException
 * from writing passes out through the throws clause.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <P>
 * SDL Tag: &lt;SDL:NotificationProfile_DisplayNameForEdit&gt;
 * </P>
 * 
 * <P>
 * Returns the display name for editing of this NotificationProfile
 * </P>
 */
public final class NotificationProfile_DisplayNameForEdit extends Tag {

    public final void eval(Scope scope, PrintWriter writer) throws IOException {
	try {
	    write_if_not_null(writer,
		((NotificationProfile) scope.getVariable("current.NotificationProfile", NotificationProfile.class))
		.getDisplayNameForEdit(scope.getContext()));
	} catch (NullPointerException npe) {
	    // Reached when the profile variable resolves to null, because the chained call then
	    // throws.
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
	}
    }
}
