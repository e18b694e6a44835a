/*
 * Returns the date of the feed entry bound as "current.FeedEntry" to the DateTag base, which
 * outputs it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.feed.FeedEntry;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class FeedEntry_Date
	extends DateTag
{
	protected final Date getDate(Scope scope)	{
		// Starts as null so that a failed lookup or getter call returns no date.
		Date	result	= null;

		try	{
			FeedEntry	feede	= (FeedEntry)scope.getVariable("current.FeedEntry",FeedEntry.class);

			result	= feede.getDate();
		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}

		// Still null here if either catch ran.
		return	result;
	}
}
