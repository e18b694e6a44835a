/*
 * Boolean tag that reports whether the Notification held in the scope under "current.Notification"
 * has been flagged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.live.Notification;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Notification_flagged extends BooleanTag {

	public final boolean isTrue(Scope context) {
		try 
		{
			return ((Notification) context.getVariable("current.Notification", Notification.class)).hasBeenFlagged();
		
		} 
		catch(NullPointerException npe) 
		{
			logMissingObjectWarning(context, npe);
		}
		catch (RuntimeException re)
		{
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		// Reached only after an exception has been logged, so any failure reads as false.
		return false;	
	}
}
