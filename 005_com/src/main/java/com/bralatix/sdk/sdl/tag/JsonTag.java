/*
 * Base for the JSON-writing tags. The first JSON tag met, or any tag with root=true, creates a
 * TractionJsonWriter on the output and stores it in a child scope. Nested JSON tags then find that
 * writer in the scope and write into the same document. Subclasses implement the three-argument
 * eval and call name() first so they can sit as members inside an enclosing object.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.TractionJsonWriter;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class JsonTag extends Tag
{
	protected JsonTag(Configuration config)
	{
		super(config);
	}

	abstract public void eval(Scope scope, PrintWriter out, TractionJsonWriter json) throws IOException;

	public void name(Scope scope, TractionJsonWriter json) throws IOException
	{
		// With no name attribute, no key is written; this is the form for array elements and the
		// top-level value.
		String name = getAttributeValue("name", scope);
		if (name != null)
		{
			json.name(name);
		}
	}
	
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		TractionJsonWriter json = scope.getCurrent(TractionJsonWriter.class);
		// root=true forces a fresh writer even inside another JSON tag, which starts a separate
		// document on the same output.
		if (json == null || isRoot(scope))
		{
			json = new TractionJsonWriter(out);
			// Indent defaults to "" when the attribute is missing.
			String indent = getAttributeValue("indent", scope, "");
			json.setIndent(indent);
			scope = scope.create(this);
			scope.setCurrent(TractionJsonWriter.class, json);			
		}
		try
		{
			eval(scope, out, json);
		}
		catch (IllegalArgumentException | IllegalStateException e)
		{
			Debug.err.println(SdlStack.getSdlStackTrace(scope));
			e.printStackTrace(Debug.err);
		}
	}

	private boolean isRoot(Scope scope)
	{
		return NativeTypeConversion.string2boolean(getAttributeValue("root", scope), false);
	}
}
