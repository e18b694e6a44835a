/*
 * Boolean tag that reports whether the author of the current PageNameOperation is valid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Author_Valid extends BooleanTag {

	public final boolean isTrue(Scope context) {
		try 
		{
			// A null operation or a null author both throw NullPointerException here and so read
			// as false.
			return ((PageNameOperation) context.getVariable("current.PageNameOperation", PageNameOperation.class)).getAuthor().isValid();
		
		} 
		catch(NullPointerException npe) 
		{
			logMissingObjectWarning(context, npe);
		}
		catch (RuntimeException re)
		{
			logWarning(context, re, "Unexpected SDL tag evaluation error");
		}
		return false;	
	}
}
