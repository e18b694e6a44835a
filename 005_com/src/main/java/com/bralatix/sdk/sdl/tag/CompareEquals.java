/*
 * Exact, case-sensitive string equality between the a and b sides of a comparison.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

public class CompareEquals extends CompareTag
{
	public CompareEquals(Configuration config)
	{
		super(config);
	}

	@Override
	public boolean test(String a, String b)
	{
		return a.equals(b);
	}
	
}
