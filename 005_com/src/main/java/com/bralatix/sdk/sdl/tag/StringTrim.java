package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;

public class StringTrim extends FilterTag
{

	@Override
	public final String applyFilter(Scope scope, String output)
	{
		// A null input throws NullPointerException.
		return output.trim();
	}
}
