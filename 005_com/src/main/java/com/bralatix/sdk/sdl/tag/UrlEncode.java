package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;

/**
 * A filter tag that encodes the tag's body so it can be used in a query
 * parameter of a URL.
 *
 */
public class UrlEncode extends FilterTag
{
	public UrlEncode(Configuration config)
	{
		super(config);
	}

	public final String applyFilter(Scope scope, String output)
	{
		// Encodes the whole body for use as a URL query parameter value.
		return FormUtil.encodeURL(output);
	}
}
