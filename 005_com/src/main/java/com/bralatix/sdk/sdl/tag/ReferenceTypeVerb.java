package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

@SuppressWarnings({"CheckedExceptionClass", "ProhibitedExceptionDeclared"})
public class ReferenceTypeVerb
	extends Tag
{
	public ReferenceTypeVerb(Configuration config) {
		super(config);
	}

	public static final String ATTR_REPLACE_SPACES = "replacespaces";
	
	@Override
	public void eval(Scope scope, PrintWriter out)
        throws IOException
	{
		// Prints nothing unless an outer tag has set current.ReferenceType.
		ReferenceType refType = (ReferenceType)scope.getVariable("current.ReferenceType");
		if (refType != null) {
			String verb = refType.getVerb();
			// Without the attribute the verb prints unchanged; the replacement is copied as plain
			// text, so "$" and "\" in it are kept as they are.
			String replaceSpacesWith = getAttributeValue(ATTR_REPLACE_SPACES, scope, null);
			if (replaceSpacesWith != null) {
				verb = verb.replace(" ", replaceSpacesWith);
			}
			out.print(verb);
		}
	}
}

// vim:ts=4:sw=4:tw=100:noet
