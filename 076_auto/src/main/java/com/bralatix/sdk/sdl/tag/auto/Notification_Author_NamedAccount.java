package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <P>
 * SDL Tag: &lt;SDL:Notification_Author_NamedAccount&gt;
 * </P>
 * 
 * <P>
 * Returns true if this author is a named account
 * </P>
 */
public final class Notification_Author_NamedAccount extends BooleanTag {

    /**
     * Evaluates to false when there is no notification or no author, the same as an author that is
     * not a named account.
     */
    public final boolean isTrue(Scope scope) {
	try {
	    return ((Notification) scope.getVariable("current.Notification", Notification.class))
		.getAuthor()
		.isNamedAccount();
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
