/*
 * Supplies the date of the Notification in current.Notification to its DateTag superclass through
 * getDate; failures are logged and produce null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * <P>
 * SDL Tag: &lt;SDL:Notification_Date&gt;
 * </P>
 * 
 * <P>
 * The date of this notification
 * </P>
 */
public final class Notification_Date extends DateTag {

    protected final Date getDate(Scope scope) {
	try {
	    return ((Notification) scope.getVariable("current.Notification", Notification.class)).getDate();
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
	}
	// Null is the result after any logged failure, so a caller of getDate receives no date.
	return null;
    }
}
