/*
 * Prints the loop index from the scope's loop state; LoopTag sets it to the one-based iteration
 * number, or 0 when nothing is iterated.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class LoopIndex extends Tag {

	public LoopIndex(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope context, PrintWriter out) throws IOException {
		out.print(context.getLoopState().getIndex());
	}

}
