/*
 * Writes the height of the current feed's image as text, and logs a missing feed or image as a
 * warning.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.feed.Feed;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Feed_Image_Height
	extends Tag
{
	public final void eval(Scope scope,PrintWriter out)	throws IOException	{

		try	{
			Feed	feed	= (Feed)scope.getVariable("current.Feed",Feed.class);

			// String.valueOf turns the height into decimal text, for example 120 becomes "120",
			// before it is handed to write_if_not_null.
			write_if_not_null(out,	String.valueOf(feed.getImage().getHeight())	);

		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}
	}
}
