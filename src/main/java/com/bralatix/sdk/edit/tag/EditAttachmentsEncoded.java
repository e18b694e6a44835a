/*
 * Writes the attachments of the scope's current NewNormalContentEntry as a single serialized
 * property string built by ComplexPropertyList; with no such entry in scope it logs a warning and
 * writes nothing.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Tag representing the list of attachments from a NewEntry, as a single encoded property string.
 * 
 */
public final class EditAttachmentsEncoded extends Tag
{

	public EditAttachmentsEncoded(Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		NewNormalContentEntry ne = scope.getCurrent(NewNormalContentEntry.class);

		if(ne == null)
		{
			logMissingObjectWarning(scope, NewNormalContentEntry.class);
			return;
		}

		// The attachments are copied into a new ArrayList first, so the serializer gets its own
		// list rather than the entry's collection.
		out.print(ComplexPropertyList.getSerializationFromList(new ArrayList<>(ne.getAttachments())));
	}
}
