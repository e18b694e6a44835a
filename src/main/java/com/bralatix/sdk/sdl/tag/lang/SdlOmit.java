/*
 * Evaluates its children but discards whatever they print, so only their effects on the scope
 * remain.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class SdlOmit extends Tag {
	
	public SdlOmit(Configuration configuration) {
		super(configuration);
	}
	
	@Override
	public final void eval(Scope context, PrintWriter out) throws IOException {
		evalChildrenIgnoringOutput(context);
	}
	
}
