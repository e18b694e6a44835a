package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The data to represent the icon in a data URL. Can be used as an image 'src' or linked to via an <A> tag.
 */
public final class Attachment_Icon_DataUrl extends Tag
{
	public Attachment_Icon_DataUrl()
	{
		super();
	}

	/**
	 * A null attachment or icon in the chain is logged as a missing object and writes nothing
	 * rather than breaking the page.
	 */
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			// A null data URL writes nothing, which leaves an empty src or href in the surrounding
			// markup.
			write_if_not_null(out, scope.getCurrentAttachment()
				.getIcon(scope.getCurrentJournalRequest()).getDataUrl());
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
