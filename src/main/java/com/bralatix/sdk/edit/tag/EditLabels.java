/*
 * Writes the labels of the scope's current NewNormalContentEntry as one string, joined with a
 * space; with no entry in scope it logs a warning and writes nothing.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag representing the list of labels from a NewEntry, as a single string.
 * 
 */
public final class EditLabels extends Tag
{
	public EditLabels(Configuration config)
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

		// For example, labels "draft" and "review" come out as "draft review".
		out.print(StringUtil.join(ne.getLabels(), ' '));
	}
}
