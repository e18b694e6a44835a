/*
 * Writes the source of the image of the feed bound as "current.Feed", and logs any runtime error
 * instead of throwing it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.feed.Feed;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Feed_Image_Src
	extends Tag
{
	public final void eval(Scope scope,PrintWriter out)	throws IOException	{

		try	{
			Feed	feed	= (Feed)scope.getVariable("current.Feed",Feed.class);

			write_if_not_null(out,	feed.getImage().getSrc()	);

		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}

	}
}
