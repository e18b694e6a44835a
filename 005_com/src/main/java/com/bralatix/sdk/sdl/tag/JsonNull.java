package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Fixes the type to null, so JsonValue writes a JSON null whatever value it computed.
 */
public class JsonNull extends JsonValue
{
	public JsonNull(Configuration config)
	{
		super(config);
	}

	@Override
	protected String getType(Scope scope)
	{
		return "null";
	}
}
