/*
 * Prints a random long between min and max inclusive, where min defaults to 0 and max defaults to
 * Integer.MAX_VALUE.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

@SuppressWarnings({"CheckedExceptionClass", "ProhibitedExceptionDeclared"})
public class Random
	extends Tag
{
	public Random(Configuration config) {
		super(config);
	}

	public static final String ATTR_MIN = "min";

	@Override
	@SuppressWarnings({"IfStatementWithTooManyBranches", "ImplicitNumericConversion"})
    public void eval(Scope scope, PrintWriter out) throws IOException
	{
		double r = Math.random();

		long min = NativeTypeConversion.stringToLong(getAttributeValue(ATTR_MIN, scope), 0);
		long max = NativeTypeConversion.stringToLong(getAttributeValue("max", scope), Integer.MAX_VALUE);

		// The +1 makes max reachable. For min=1 and max=6, range is 6, r*6 lies in [0,6),
		// truncation gives 0 to 5, and adding min gives 1 to 6.
		long range  = max - min + 1;
		long val    = (long)(r*range) + min;

		out.print(val);
	}
}
