/*
 * Writes the HTML-unit width of the current attachment's icon thumbnail, chosen for the current
 * journal request, to the output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The width of an image in HTML units.
 */
public final class Attachment_IconThumbnail_WidthHTML extends Tag
{
	public Attachment_IconThumbnail_WidthHTML()
	{
		super();
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			write_if_not_null(out, scope.getCurrentAttachment()
				.getIconThumbnail(scope.getCurrentJournalRequest()).getWidthHTML());
		}
		catch (NullPointerException t)
		{
			// This catch must stay ahead of the RuntimeException one, because NullPointerException
			// is its subclass and the reverse order would not compile.
			logMissingObjectWarning(scope, t);
		}
		catch (RuntimeException t)
		{
			logWarning(scope, t, "Unexpected SDL tag evaluation error");
		}
	}
}
