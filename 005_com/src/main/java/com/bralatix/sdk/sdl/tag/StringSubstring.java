/*
 * Filter that cuts its output to the range given by the "begin" and "end" attributes; an invalid
 * range returns the output unchanged.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

public final class StringSubstring extends FilterTag
{
	public StringSubstring(Configuration config)
	{
		super(config);
	}

	@Override
	public final String applyFilter(Scope scope, String str)
	{
		try
		{
			// Begin defaults to 0 and end to the full length, so with neither attribute the whole
			// string is kept.
			int begin = NativeTypeConversion.string2int(getAttributeValue("begin", scope, null), 0);
			int end = NativeTypeConversion.string2int(getAttributeValue("end", scope, null), str.length());
			// A negative end means up to the end: begin 1 and end -1 on "hello" give "ello".
			if (end < 0) end = str.length();
			str = str.substring(begin, end);
		}
		catch (StringIndexOutOfBoundsException e)
		{
			// Reached when begin is negative, begin is greater than end, or end is past the
			// length; the trace is logged and the original str is returned.
			Debug.sdltag.printStackTrace(e);
			// an invalid range leaves the string unchanged
		}
		return str;
	}

}
