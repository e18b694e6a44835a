package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

/**
 * Always writes its value as a double.
 */
public class JsonNumber extends JsonValue
{
	@Override
	protected String getType(Scope scope)
	{
		return "number";
	}
}
