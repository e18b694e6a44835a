/*
 * Prints a URL from the current URL generator, centered on the current entry's date. With no
 * current entry, it prints nothing.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Generate the URL centered on the current entry's date.
 */
public class EntryDateUrl extends Tag
{
	public EntryDateUrl(Configuration config)
	{
		super(config);
	}

	public void eval (Scope scope, PrintWriter out) throws IOException
	{
		if (scope.getCurrentEntry() != null)
		{
			Date date = scope.getCurrentEntry().getDate();
			out.print(scope.getCurrentUrlGenerator().centerOnDate(date));
		}
	}
}
