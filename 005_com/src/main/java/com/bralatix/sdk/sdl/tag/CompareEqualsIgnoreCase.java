package com.bralatix.sdk.sdl.tag;

/**
 * Case-insensitive even when the ignorecase attribute is not set.
 */
public class CompareEqualsIgnoreCase extends CompareTag
{
	@Override
	public boolean test(String a, String b)
	{
		return a.equalsIgnoreCase(b);
	}
	
}
