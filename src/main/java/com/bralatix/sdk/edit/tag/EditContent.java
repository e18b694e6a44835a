package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag representing the content for the current entry.
 * 
 */
public class EditContent extends Tag
{
	// Attributes:

	public static final String ATTR_FORMAT = "format";
	public static final String ATTR_ENCODE = "encode";

	public EditContent(Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		NewNormalContentEntry newEntry = scope.getCurrent(NewNormalContentEntry.class);
		if(newEntry == null)
		{
			this.logMissingObjectWarning(scope, NewNormalContentEntry.class);
			return;
		}

		out.print(getContent(scope, newEntry));
	}

	/** A way for derived tags to change the content to be output */
	protected String getContent(Scope scope, NewContentEntry newEntry)
	{
		// Only a NewEdit can render its content in a requested format; other entries always print
		// their stored content.
		if(newEntry instanceof NewEdit edit)
			return edit.getContent(getContentFormat(scope, newEntry));
		return newEntry.getContent();
	}

	/** Get the format requested from the tag attributes, or the NewEntry source format if the tag doesn't define one. */
	private final NewContentEntry.ContentFormat getContentFormat(Scope scope, NewContentEntry newEntry)
	{
		String requestedFormat = getAttributeValue(ATTR_FORMAT, scope);

		// If a format has been requested, we'll use that. otherwise, we use the NewEntry's format
		return NewContentEntry.ContentFormat.fromString(requestedFormat, newEntry.getContentFormat());
	}
}
