/*
 * Matches when a and b are equal apart from letter case, whatever the ignorecase attribute says.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

public class CompareEqualsIgnoreCase extends CompareTag
{
	public CompareEqualsIgnoreCase(Configuration config)
	{
		super(config);
	}

	@Override
	public boolean test(String a, String b)
	{
		return a.equalsIgnoreCase(b);
	}
	
}
