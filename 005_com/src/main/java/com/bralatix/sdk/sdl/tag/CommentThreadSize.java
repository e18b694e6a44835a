/*
 * Prints the comment count of the current entry's comment thread as a decimal number, and prints
 * nothing when the scope has no current entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Output the size of the current comment thread.
 */
public class CommentThreadSize extends Tag {
	public CommentThreadSize(Configuration config) {
		super(config);
	}


    /**
     * @see Tag#eval(Scope, PrintWriter)
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Entry entry = scope.getCurrentEntry();
		if (entry != null) {
            // The thread is obtained without a journal request, so no volume attribute is applied
            // to this count.
            int cur = entry.getCommentThread().getCount();
            out.print(String.valueOf(cur));
		}
    }
}
