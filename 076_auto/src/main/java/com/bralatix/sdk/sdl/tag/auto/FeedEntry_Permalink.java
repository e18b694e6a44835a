/*
 * Writes the permalink of the entry bound as "current.FeedEntry", and logs any failure instead of
 * propagating it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.feed.FeedEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class FeedEntry_Permalink
	extends Tag
{
	public final void eval(Scope scope,PrintWriter out) throws IOException	{

		try	{
			FeedEntry	feede	= (FeedEntry)scope.getVariable("current.FeedEntry",FeedEntry.class);

			write_if_not_null(out,	feede.getPermalink()	);
		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}
	}
}
