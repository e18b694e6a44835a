/*
 * Numeric less-or-equal: a and b are converted to doubles with a 0.0 fallback, so equal values
 * such as "5" and "5.0" match.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;

public class CompareLessThanOrEqualTo extends CompareTag
{
	public CompareLessThanOrEqualTo(Configuration config)
	{
		super(config);
	}

	@Override
	public boolean test(String a, String b)
	{
		double aval = NativeTypeConversion.stringToDouble(a, 0.0);
		double bval = NativeTypeConversion.stringToDouble(b, 0.0);
		return aval<=bval;
	}
	
}
