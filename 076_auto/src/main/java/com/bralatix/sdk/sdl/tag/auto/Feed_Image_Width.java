/*
 * Writes the width of the current feed's image as text, and logs a missing feed or image instead
 * of failing the render.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.feed.Feed;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Feed_Image_Width
	extends Tag
{
	public final void eval(Scope scope,PrintWriter out)	throws IOException	{

		try	{
			Feed	feed	= (Feed)scope.getVariable("current.Feed",Feed.class);

			// String.valueOf renders the width as decimal text, for example 640 becomes "640", so
			// the writer always receives a string.
			write_if_not_null(out,	String.valueOf(feed.getImage().getWidth() ) );

		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}

	}

}
