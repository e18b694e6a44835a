/*
 * Writes the HTML-unit height of the current attachment's icon thumbnail, looked up for the
 * current journal request, to the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The height of an image in HTML units.
 */
public final class Attachment_IconThumbnail_HeightHTML extends Tag
{
	public Attachment_IconThumbnail_HeightHTML()
	{
		super();
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			// Any null link in this chain throws NullPointerException before anything is written,
			// so the output stays empty.
			write_if_not_null(out, scope.getCurrentAttachment()
				.getIconThumbnail(scope.getCurrentJournalRequest()).getHeightHTML());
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
