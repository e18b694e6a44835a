package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;

/**
 * Always writes JSON null, whatever the value.
 */
public class JsonNull extends JsonValue
{
	@Override
	protected String getType(Scope scope)
	{
		return "null";
	}
}
