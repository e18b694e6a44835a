package com.bralatix.sdk.sdl.tag;

/**
 * An empty b matches any a.
 */
public class CompareStartsWith extends CompareTag
{
	@Override
	public boolean test(String a, String b)
	{
		return a.startsWith(b);
	}
}
