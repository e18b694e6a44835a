/*
 * Hands the author of the Notification stored under current.Notification to its UserTag superclass
 * through getUser; a missing notification or any other runtime error is logged and yields no user.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/**
 * <P>
 * SDL Tag: &lt;SDL:Notification_Author&gt;
 * </P>
 * 
 * <P>
 * The author of this notification
 * </P>
 */
public final class Notification_Author extends UserTag {

    protected final User getUser(Scope scope) {
	try {
	    return ((Notification) scope.getVariable("current.Notification", Notification.class)).getAuthor();
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
	}
	// Null is returned after either logged failure, so a caller of getUser may receive no user.
	return null;
    }
}
