/*
 * Looks up the feed entry stored under "current.FeedEntry" and writes its body, and logs a missing
 * object or any runtime error instead of throwing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.feed.FeedEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class FeedEntry_Body
	extends Tag
{
	public final void eval(Scope scope,PrintWriter out) throws IOException	{

		try	{
			// If no entry is bound under this name, feede is null and the next line throws
			// NullPointerException, which the first catch handles.
			FeedEntry	feede	= (FeedEntry)scope.getVariable("current.FeedEntry",FeedEntry.class);

			write_if_not_null(out,	feede.getBody()	);
		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}
	}
}
