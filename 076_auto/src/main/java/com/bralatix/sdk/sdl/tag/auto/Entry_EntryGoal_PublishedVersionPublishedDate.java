/*
 * Supplies the publication date of the published version of the current entry's goal, resolved for
 * the current journal request, to the date tag base.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final
class Entry_EntryGoal_PublishedVersionPublishedDate extends DateTag
{
	protected final Date getDate(final Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().getEntryGoal(scope.getCurrentJournalRequest()).getPublishedVersionPublishedDate();
		}
		catch(NullPointerException npe)
		{
			this.logMissingObjectWarning(scope, npe);
		}
		catch(RuntimeException re)
		{
			this.logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		// A logged failure yields null here instead of passing the exception up to the caller.
		return null;
	}
}
