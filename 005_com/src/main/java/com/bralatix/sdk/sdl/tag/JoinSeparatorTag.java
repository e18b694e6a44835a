package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * When this tag is executed, it writes out the separator if "dirty" mode for the associated join tag is active.
 */
public class JoinSeparatorTag extends Tag {
	public JoinSeparatorTag(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// Does nothing outside a join tag, and nothing before any output.
		JoinTag.writeSeparatorIfRequired(scope, getAttributeValue("separator", scope, null), out);
	}
}
