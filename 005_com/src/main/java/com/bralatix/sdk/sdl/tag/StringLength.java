/*
 * Filter that replaces its output with the output's character count as a decimal string, giving
 * "0" for null.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;

public final class StringLength extends FilterTag
{
	public StringLength(Configuration config)
	{
		super(config);
	}

	@Override
	public String applyFilter(Scope scope, String output)
	{
		if (output == null)
		{
			return "0";
		}
		// Counts UTF-16 units, so a character outside the Basic Multilingual Plane adds 2.
		return String.valueOf(output.length());
	}
}
