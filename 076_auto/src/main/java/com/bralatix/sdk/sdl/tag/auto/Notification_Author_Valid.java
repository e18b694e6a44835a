package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <P>
 * SDL Tag: &lt;SDL:Notification_Author_Valid&gt;
 * </P>
 * 
 * <P>
 * Whether the author of this notification is valid.
 * </P>
 */
public final class Notification_Author_Valid extends BooleanTag {

    /**
     * Evaluates to false when there is no notification or no author, the same as an invalid
     * author.
     */
    public final boolean isTrue(Scope scope) {
	try {
	    return ((Notification) scope.getVariable("current.Notification", Notification.class))
		.getAuthor()
		.isValid();
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
