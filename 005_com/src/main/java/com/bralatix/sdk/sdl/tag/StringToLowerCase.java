package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;

public class StringToLowerCase extends FilterTag
{
	@Override
	public final String applyFilter(Scope scope, String output)
	{
		// Uses the default locale; a null input throws.
		return output.toLowerCase();
	}
}
