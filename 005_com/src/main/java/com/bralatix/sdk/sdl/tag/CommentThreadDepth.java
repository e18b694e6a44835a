/*
 * Prints the depth of the current entry's comment thread as a decimal number, and prints nothing
 * when the scope has no current entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Output the current depth we are into a comment thread.
 */
public class CommentThreadDepth extends Tag {
	public CommentThreadDepth(Configuration config) {
		super(config);
	}

    /**
     * @see Tag#eval(Scope, PrintWriter)
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Entry entry = scope.getCurrentEntry();
		if (entry != null) {
			// The thread is obtained without a journal request, unlike the volume-aware lookups in
			// CommentThreadTag.
			int cur = entry.getCommentThread().getDepth();
			out.print(String.valueOf(cur));
		}
    }
}
