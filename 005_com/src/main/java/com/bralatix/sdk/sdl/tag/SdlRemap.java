/*
 * Reads or writes one entry of the scope's function mapping, keyed by the template attribute;
 * without a template attribute the tag does nothing.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

// sets a function mapping, or prints the current one if no override is given
public class SdlRemap extends Tag {
	public SdlRemap(Configuration config) {
		super(config);
	}

	
	public static final String ATTR_TEMPLATE = "template";
	public static final String ATTR_OVERRIDE = "override";

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		String template = getAttributeValue(ATTR_TEMPLATE, scope, null);
		String override = getAttributeValue(ATTR_OVERRIDE, scope, null);

		if (template != null ) {
			Map<String,String> mapping = scope.getFunctionMapping();
			if (override != null) {
				// An empty override is ignored: the existing mapping stays in place and nothing is
				// printed, so override="" on a template mapped to X keeps X.
				if (override.length() > 0) {
					mapping.put(template, override);
				}
			} else {
				// Lookup path: prints the value mapped to the template, or nothing when the
				// template is unmapped.
				override = mapping.get(template);
				if (override != null)
					out.print(override);
			}
		}
	}

}
