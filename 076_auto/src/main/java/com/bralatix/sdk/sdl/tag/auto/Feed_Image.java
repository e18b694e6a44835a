/*
 * Reports whether the feed bound as "current.Feed" has an image, for use as a BooleanTag
 * condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.feed.Feed;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Feed_Image
	extends BooleanTag
{
	public final boolean isTrue(Scope scope)	{
		// Stays false when the feed is missing or hasImage throws, so the condition fails closed.
		boolean	result	= false;

		try	{
			Feed	feed	= (Feed)scope.getVariable("current.Feed",Feed.class);

			result	= feed.hasImage();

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
