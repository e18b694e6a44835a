/*
 * Writes the height HTML fragment of the image of the feed bound as "current.Feed", and turns
 * failures into logged warnings.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.feed.Feed;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Feed_Image_HeightHTML
	extends Tag
{
	public final void eval(Scope scope,PrintWriter out)	throws IOException {

		try	{
			Feed	feed	= (Feed)scope.getVariable("current.Feed",Feed.class);

			// A null feed or a null image both throw NullPointerException here, and both are
			// reported through logMissingObjectWarning.
			write_if_not_null(out,	feed.getImage().getHeightHTML()	);

		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}

	}
}
