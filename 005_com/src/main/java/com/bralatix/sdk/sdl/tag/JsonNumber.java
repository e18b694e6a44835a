package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Fixes the type to number, so JsonValue writes the text as a double, with 0 as the fallback.
 */
public class JsonNumber extends JsonValue
{
	public JsonNumber(Configuration config)
	{
		super(config);
	}

	@Override
	protected String getType(Scope scope)
	{
		return "number";
	}
}
