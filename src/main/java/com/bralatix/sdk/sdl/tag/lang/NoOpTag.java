/*
 * Tag whose eval writes nothing and never evaluates its children, so anything placed inside it
 * produces no output and no side effects; noop is its preferred name.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A tag that does nothing.
 */
public final class NoOpTag extends Tag {

	public static final String TAG_NAME_PREFERRED = "noop";
	
	public NoOpTag(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope context, PrintWriter out) throws IOException {
		// NO OP (:
	}

}
