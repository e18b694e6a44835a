package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * A null type sends JsonValue to its plain string branch, whatever the type attribute says.
 */
public class JsonString extends JsonValue
{
	public JsonString(Configuration config)
	{
		super(config);
	}

	@Override
	protected String getType(Scope scope)
	{
		return null;
	}	
}
