/*
 * Prints the terminology type that IOIPUtil derives for the current entry. With no current entry
 * it logs a warning and prints nothing, and a null type also prints nothing.
 */
package com.bralatix.cisystem.sdl.tag;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class IPTerminologyType extends Tag
{

	public IPTerminologyType(final Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) throws IOException
	{
		final Entry entry = scope.getCurrentEntry();
		if (entry == null)
		{
			logMissingObjectWarning(scope, Entry.class);
			return;
		}
		final String type = IOIPUtil.getIPTerminologyType(entry);
		if (type != null)
			out.print(type);
	}

}
