/*
 * Supplies the last update date of the feed bound as "current.Feed" to the DateTag base, and
 * returns null on any failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.feed.Feed;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class Feed_LastUpdate
	extends DateTag
{
	protected final Date getDate(Scope scope)	{
		// Null by default, so a missing feed or a failed getter call makes the tag return no date.
		Date	result	= null;

		try	{
			Feed	feed	= (Feed)scope.getVariable("current.Feed",Feed.class);

			result	= feed.getLastUpdate();
		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}

		return	result;
	}
}
