/*
 * Writes the filename of the current attachment's icon, fetched for the current journal request,
 * to the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** The filename of this icon */
public final class Attachment_Icon_Filename extends Tag
{
	public Attachment_Icon_Filename()
	{
		super();
	}

	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			write_if_not_null(out, scope.getCurrentAttachment()
				.getIcon(scope.getCurrentJournalRequest()).getFilename());
		}
		catch (NullPointerException t)
		{
			// A missing attachment or icon lands here, so the tag writes nothing for this use.
			logMissingObjectWarning(scope, t);
		}
		catch (RuntimeException t)
		{
			logWarning(scope, t, "Unexpected SDL tag evaluation error");
		}
	}
}
