/*
 * Writes the link of the current feed's image to the output, and logs a missing feed, a missing
 * image or other runtime errors.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.feed.Feed;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Feed_Image_Link
	extends Tag
{
	public final void eval(Scope scope,PrintWriter out)	throws IOException	{

		try	{
			Feed	feed	= (Feed)scope.getVariable("current.Feed",Feed.class);

			// Two dereferences in a row, so the NullPointerException catch covers both a missing
			// feed and a missing image.
			write_if_not_null(out,	feed.getImage().getLink()	);

		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}

	}
}
