/*
 * Boolean tag that reports whether the author of the current PageNameOperation is a named account.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Author_NamedAccount extends BooleanTag {

	public final boolean isTrue(Scope context) {
		try 
		{
			// A null operation or a null author both throw NullPointerException here and so read
			// as false.
			return ((PageNameOperation) context.getVariable("current.PageNameOperation", PageNameOperation.class)).getAuthor().isNamedAccount();
		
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
