/*
 * Matches when string b occurs anywhere in a; an empty b always matches, since indexOf returns 0.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

public class CompareContains extends CompareTag
{
	public CompareContains(Configuration config)
	{
		super(config);
	}

	@Override
	public boolean test(String a, String b)
	{
		return a.indexOf(b)>=0;
	}
	
}
