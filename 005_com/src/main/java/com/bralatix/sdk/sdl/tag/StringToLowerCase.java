/*
 * Filter that lowercases its output with String.toLowerCase(), which uses the JVM default locale.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;

public class StringToLowerCase extends FilterTag
{
	public StringToLowerCase(Configuration config)
	{
		super(config);
	}

	@Override
	public final String applyFilter(Scope scope, String output)
	{
		return output.toLowerCase();
	}
}
