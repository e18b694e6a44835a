package com.bralatix.sdk.sdl.tag;

/**
 * Substring match: an empty b matches any a.
 */
public class CompareContains extends CompareTag
{
	@Override
	public boolean test(String a, String b)
	{
		return a.indexOf(b)>=0;
	}
	
}
