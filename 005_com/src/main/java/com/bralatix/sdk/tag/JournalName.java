/*
 * Prints the current journal's name as is, with no escaping or empty check.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class JournalName extends Tag {

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		out.print(scope.getContext().getJournal().getName());
	}

}
