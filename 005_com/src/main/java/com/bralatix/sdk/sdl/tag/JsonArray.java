/*
 * Writes a JSON array: the optional member name, then the opening bracket, then whatever the child
 * tags write into the same writer, then the closing bracket.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.TractionJsonWriter;

import java.io.IOException;
import java.io.PrintWriter;

public class JsonArray extends JsonTag
{
	public JsonArray(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out, TractionJsonWriter json) throws IOException
	{
		name(scope, json);
		json.beginArray();
		evalChildren(scope, out);
		json.endArray();
	}
}
