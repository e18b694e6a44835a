/*
 * Supplies the sort date of the current entry's goal, resolved for the current journal request, to
 * the date tag base.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final
class Entry_EntryGoal_SortDate extends DateTag
{
	protected final Date getDate(final Scope scope)
	{
		try
		{
			return scope.getCurrentEntry().getEntryGoal(scope.getCurrentJournalRequest()).getSortDate();
		}
		catch(NullPointerException npe)
		{
			// A missing entry or goal surfaces as a NullPointerException and is logged here; null
			// is then returned.
			this.logMissingObjectWarning(scope, npe);
		}
		catch(RuntimeException re)
		{
			this.logWarning(scope, re, "Unexpected SDL tag evaluation error");
		}
		return null;
	}
}
