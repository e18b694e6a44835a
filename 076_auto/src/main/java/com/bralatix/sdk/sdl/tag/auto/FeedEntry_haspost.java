/*
 * Answers the BooleanTag's condition with whether the feed entry bound as "current.FeedEntry" has
 * a post, and falls back to false on any error.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.feed.FeedEntry;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class FeedEntry_haspost
	extends BooleanTag
{
	public final boolean isTrue(Scope scope)	{
		// The default is false, so a missing entry or a failed call makes the condition false.
		boolean	result	= false;

		try	{
			FeedEntry	feede	= (FeedEntry)scope.getVariable("current.FeedEntry",FeedEntry.class);

			result	= feede.hasPost();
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
