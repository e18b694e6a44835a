/*
 * Writes one JSON scalar. The text comes from the value attribute or, if that is missing, from the
 * children's output. It is converted according to a type, which is the type attribute here and a
 * fixed value in each subclass.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.TractionJsonWriter;

import java.io.IOException;
import java.io.PrintWriter;

public class JsonValue extends JsonTag
{
	public JsonValue(Configuration config)
	{
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out, TractionJsonWriter json) throws IOException
	{
		name(scope, json);

		String value = getAttributeValue("value", scope);
		if (value == null)
		{
			// With no value attribute, the rendered text of the children is used as the value.
			value = getEvalChildrenResult(scope, this);
		}
		
		String type = getType(scope);
		if (type != null)
		{
			// Examples: type "int" with "42" writes the number 42, type "double" with "x" writes
			// 0.0, and an unknown type such as "date" falls through to a string.
			switch (type)
			{
			case "boolean":
				json.value(NativeTypeConversion.string2boolean(value, false));
				break;
			case "long":
			case "int":
				json.value(NativeTypeConversion.string2long(value, 0));
				break;
			case "number":
			case "float":
			case "double":
				json.value(NativeTypeConversion.string2double(value, 0));
				break;
			case "null":
				json.nullValue();
				break;
			case "string":
			default:
				json.value(value);
				break;
			}
		}
		else
		{
			json.value(value);
		}
	}

	protected String getType(Scope scope)
	{
		return getAttributeValue("type", scope);
	}
}
