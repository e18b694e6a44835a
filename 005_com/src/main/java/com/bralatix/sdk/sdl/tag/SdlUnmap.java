/*
 * Removes the template attribute's entry from the scope's function mapping, the same map SdlRemap
 * writes to, and prints nothing.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

public class SdlUnmap extends Tag {
	public SdlUnmap(Configuration config) {
		super(config);
	}


	public static final String ATTR_TEMPLATE = "template";

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		String template = getAttributeValue(ATTR_TEMPLATE, scope, null);

		// With no template attribute the mapping is left alone; removing a template that is not
		// mapped changes nothing.
		if (template != null) {
			Map<String, String> mapping = scope.getFunctionMapping();
			mapping.remove(template);
		}
	}

}
