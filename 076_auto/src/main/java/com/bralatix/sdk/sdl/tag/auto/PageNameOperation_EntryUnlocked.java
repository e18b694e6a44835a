/*
 * Boolean tag that reports whether the entry of the current PageNameOperation is unlocked, through
 * its own isEntryUnlocked getter.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_EntryUnlocked extends BooleanTag {

	public final boolean isTrue(Scope context) {
		try 
		{
			return ((PageNameOperation) context.getVariable("current.PageNameOperation", PageNameOperation.class)).isEntryUnlocked();
		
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
