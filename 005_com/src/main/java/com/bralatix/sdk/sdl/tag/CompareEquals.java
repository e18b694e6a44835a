package com.bralatix.sdk.sdl.tag;

/**
 * Case-sensitive; CompareTag may lower-case both sides first when ignorecase is set.
 */
public class CompareEquals extends CompareTag
{
	@Override
	public boolean test(String a, String b)
	{
		return a.equals(b);
	}
	
}
