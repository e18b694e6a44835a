package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The ID that can be used to reference this content from HTML (ex. an HREF attribute).
 */
public final class Attachment_Icon_ContentId extends Tag
{
	public Attachment_Icon_ContentId(Configuration configuration)
	{
		super(configuration);
	}

	/**
	 * The icon is resolved per journal request; a null anywhere in the chain is logged and
	 * produces no output.
	 */
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			// A null content ID writes nothing, so an HREF built around this tag may end up empty.
			write_if_not_null(out, scope.getCurrentAttachment()
				.getIcon(scope.getCurrentJournalRequest()).getContentId());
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
