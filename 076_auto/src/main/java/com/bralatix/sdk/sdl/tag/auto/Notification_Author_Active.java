package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <P>
 * SDL Tag: &lt;SDL:Notification_Author_Active&gt;
 * </P>
 * 
 * <P>
 * Whether the author of this notification is active.
 * </P>
 */
public final class Notification_Author_Active extends BooleanTag {

    /**
     * Evaluates to false when there is no notification or no author, which is the same as an
     * inactive author.
     */
    public final boolean isTrue(Scope scope) {
	try {
	    return ((Notification) scope.getVariable("current.Notification", Notification.class))
		.getAuthor()
		.isActive();
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
