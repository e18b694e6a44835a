/*
 * Prints the current entry's formatted net annual savings. When the utility returns null, it
 * prints the tag's "default" attribute, which falls back to an empty string.
 */
package com.bralatix.cisystem.sdl.tag;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class IONetAnnualSavings extends Tag
{
	
	public IONetAnnualSavings(final Configuration config)
	{
		super(config);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) throws IOException
	{
		final String netAnnualSavings = IOIPUtil.getIPNetAnnualSavingsFormatted(scope.getCurrentEntry());
		if (netAnnualSavings == null)
		{
			out.print(getAttributeValue("default", scope, ""));
		}
		else
		{
			out.print(netAnnualSavings);
		}
	}

}
