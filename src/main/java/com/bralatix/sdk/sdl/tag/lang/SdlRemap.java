/*
 * Reads or writes the scope's function mapping keyed by the template attribute. A non-empty
 * override stores template to override and prints nothing; without an override, the stored value
 * is printed.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

public class SdlRemap extends Tag {

	public static final String ATTR_TEMPLATE = "template";
	public static final String ATTR_OVERRIDE = "override";

	public SdlRemap(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope context, PrintWriter out) throws IOException {
		String template = getAttributeValue(ATTR_TEMPLATE, context, null);
		String override = getAttributeValue(ATTR_OVERRIDE, context, null);

		if (template != null) {
			Map<String,String> mapping = context.getFunctionMapping();

			// An empty override neither stores nor prints; a missing template attribute makes the
			// whole tag do nothing.
			if (override != null) {
				if (!override.isEmpty()) {
					mapping.put(template, override);
				}
			} else {
				override = mapping.get(template);
				// Nothing is printed when the template has no mapping.
				if (override != null) {
					out.print(override);
				}
			}
		}
	}
}
