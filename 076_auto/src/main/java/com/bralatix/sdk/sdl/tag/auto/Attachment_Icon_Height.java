/*
 * Writes the pixel height of the current attachment's icon, for the current journal request, as
 * text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** The height of an image in pixels. */
public final class Attachment_Icon_Height extends Tag
{
	public Attachment_Icon_Height()
	{
		super();
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			// String.valueOf converts the height before writing, so a height of 48 appears as
			// "48".
			write_if_not_null(out, String.valueOf(scope.getCurrentAttachment()
				.getIcon(scope.getCurrentJournalRequest()).getHeight()));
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
