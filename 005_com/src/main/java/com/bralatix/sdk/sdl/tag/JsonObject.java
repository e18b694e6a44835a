package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.TractionJsonWriter;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Each attribute becomes a member of the object, followed by any members the children write.
 */
public class JsonObject extends JsonTag
{
	public JsonObject(Configuration config)
	{
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out, TractionJsonWriter json) throws IOException
	{
		name(scope, json);
		json.beginObject();
		
		// The first "name", "indent" and "root" attributes configure the tag itself and are not output; a
		// second attribute with any of these names is written as a member.
		boolean skipFirstName = true;
		boolean skipFirstIndent = true;
		boolean skipFirstRoot = true;

		for (Attribute attr : getAttributes())
		{
			String name = attr.getName();
			if (skipFirstName && "name".equals(name))
			{
				skipFirstName = false;
			}
			else if (skipFirstIndent && "indent".equals(name))
			{
				skipFirstIndent = false;
			}
			else if (skipFirstRoot && "root".equals(name))
			{
				skipFirstRoot = false;
			}
			else
			{
				json.name(name);
				json.value(attr.eval(scope));
			}
		}
		
		evalChildren(scope, out);
		json.endObject();
	}
}
