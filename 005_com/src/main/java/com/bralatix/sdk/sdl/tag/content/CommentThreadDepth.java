/*
 * Prints the depth of the current entry's comment thread; with no current entry it logs a warning
 * and prints nothing.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CommentThreadDepth extends Tag {

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return;
		}

		out.print(entry.getCommentThread().getDepth());
	}

}
