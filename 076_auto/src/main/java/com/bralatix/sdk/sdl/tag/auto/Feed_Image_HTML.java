/*
 * Writes the HTML produced by the image of the feed bound as "current.Feed", and logs missing
 * objects or other runtime errors.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.feed.Feed;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Feed_Image_HTML
	extends Tag	{

	public final void eval(Scope scope,PrintWriter out)	throws IOException	{
		try	{
			Feed	feed	= (Feed)scope.getVariable("current.Feed",Feed.class);

			// If the feed has no image object, getImage() returns null and the chained call
			// throws, which is handled as a missing object.
			write_if_not_null(out,	feed.getImage().getHTML());

		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}
	}
}
