/*
 * Case-sensitive suffix test: matches when a ends with b, and always when b is empty.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

public class CompareEndsWith extends CompareTag
{
	public CompareEndsWith(Configuration config)
	{
		super(config);
	}

	@Override
	public boolean test(String a, String b)
	{
		return a.endsWith(b);
	}
}
