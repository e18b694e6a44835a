/*
 * Numeric less-than on the doubles converted from both strings, with 0.0 as the fallback, so "9"
 * is below "10".
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;

public class CompareLessThan extends CompareTag
{
	public CompareLessThan(Configuration config)
	{
		super(config);
	}

	@Override
	public boolean test(String a, String b)
	{
		double aval = NativeTypeConversion.stringToDouble(a, 0.0);
		double bval = NativeTypeConversion.stringToDouble(b, 0.0);
		return aval<bval;
	}
	
}
