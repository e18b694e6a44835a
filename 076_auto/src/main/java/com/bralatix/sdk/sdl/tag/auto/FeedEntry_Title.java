/*
 * Writes the title of the feed entry bound as "current.FeedEntry", and logs lookup or getter
 * failures as warnings.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.feed.FeedEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class FeedEntry_Title
	extends Tag
{
	public final void eval(Scope scope,PrintWriter out) throws IOException	{

		try	{
			FeedEntry	feede	= (FeedEntry)scope.getVariable("current.FeedEntry",FeedEntry.class);

			write_if_not_null(out,	feede.getTitle()	);
		}
		catch (NullPointerException ex)	{
			// Logs a missing current entry as a missing-object warning, and the tag then writes
			// nothing.
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}
	}
}
