/*
 * Writes the comment count of the scope's current item as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Item_CommentCount extends Tag {
	public Item_CommentCount(final Configuration configuration) {
		super(configuration);
	}

	public final void eval(final Scope scope, final PrintWriter out) {
		// String.valueOf converts the count, so 3 comments are written as "3".
		writeNonEmptyWithDefaultErrorHandling(scope, out,
				() -> String.valueOf(scope.getCurrentItem().getCommentCount()));
	}
}
