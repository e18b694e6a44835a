package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;

import java.util.function.Function;

/**
 * Truncate tag, truncates the text body based on the max and append attributes.
 *  
 */
public class TruncateTag extends FilterTag
{
	public TruncateTag(Configuration config)
	{
		super(config);
	}

	@Override
	public final String applyFilter(Scope scope, String output)
	{
		// The append text is looked up lazily, so "append" is only evaluated when the truncate
		// helper asks for it.
		return StringUtil.truncate(output, getMax(scope), getAppendFunction(scope));
	}

	/**
	 * Get the max characters before truncation, from the "max" attribute.
	 * @param scope the current SDL scope
	 * @return max characters, or -1 if not found
	 */
	protected int getMax(Scope scope)
	{
		// A missing or non-numeric "max" gives -1.
		return NativeTypeConversion.string2int(getAttributeValue("max", scope, null),-1);
	}

	/**
	 * Get a function that getting the append string from the "append" attribute
	 * when invoked.
	 * @param scope the SDL scope
	 * @return an appender
	 */
	protected Function<Void, String> getAppendFunction(Scope scope) {
		// Defaults to "..." when "append" is not set.
		return x -> getAttributeValue("append", scope, "...");
	}
}
