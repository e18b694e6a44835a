/*
 * Filter that strips leading and trailing characters up to U+0020 from its output.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;

public class StringTrim extends FilterTag
{
	public StringTrim(Configuration config)
	{
		super(config);
	}


	@Override
	public final String applyFilter(Scope scope, String output)
	{
		return output.trim();
	}
}
