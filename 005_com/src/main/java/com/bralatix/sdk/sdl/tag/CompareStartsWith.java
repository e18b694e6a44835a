/*
 * Case-sensitive prefix test: matches when a begins with b, and always when b is empty.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

public class CompareStartsWith extends CompareTag
{
	public CompareStartsWith(Configuration config)
	{
		super(config);
	}

	@Override
	public boolean test(String a, String b)
	{
		return a.startsWith(b);
	}
}
