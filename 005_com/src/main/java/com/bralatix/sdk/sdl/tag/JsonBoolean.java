/*
 * JSON value tag with its type fixed to boolean, so JsonValue parses the text with string2boolean.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class JsonBoolean extends JsonValue
{
	public JsonBoolean(Configuration config)
	{
		super(config);
	}

	@Override
	protected String getType(Scope scope)
	{
		return "boolean";
	}
}
