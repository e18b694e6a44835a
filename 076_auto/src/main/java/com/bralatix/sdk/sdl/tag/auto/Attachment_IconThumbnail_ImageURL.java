/*
 * Writes the URL of the current attachment's icon thumbnail, built with the scope's current URL
 * generator, to the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** The URL of this thumbnail */
public final class Attachment_IconThumbnail_ImageURL extends Tag
{
	public Attachment_IconThumbnail_ImageURL()
	{
		super();
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			// Three scope values feed one chain: the attachment, the journal request that picks
			// the thumbnail, and the URL generator that builds the link.
			write_if_not_null(out, scope.getCurrentAttachment()
				.getIconThumbnail(scope.getCurrentJournalRequest())
				.getImageURL(scope.getCurrentUrlGenerator()));
		}
		catch (NullPointerException t)
		{
			logMissingObjectWarning(scope, t);
		}
		catch (RuntimeException t)
		{
			logWarning(scope, t, "Unexpected SDL tag evaluation error");
		}
	}
}
