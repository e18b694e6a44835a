/*
 * Writes the title of the scope's current NewNormalContentEntry; when no entry is in scope it logs
 * a missing-object warning and writes nothing.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag that represents the title of the current entry.
 * 
 */
public final class EditTitle extends Tag
{
	public EditTitle(Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		NewNormalContentEntry ne = scope.getCurrent(NewNormalContentEntry.class);
		if(ne == null)
		{
			this.logMissingObjectWarning(scope, NewNormalContentEntry.class);
			return;
		}
		// The title is written as-is, with no encoding applied here.
		out.print(ne.getTitle());
	}
}
