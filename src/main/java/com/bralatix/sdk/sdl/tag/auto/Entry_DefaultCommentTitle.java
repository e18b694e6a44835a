/*
 * Prints the current entry's default comment title by passing the lookup as a lambda to the
 * inherited write helper, along with scope s and writer o.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_DefaultCommentTitle extends Tag {

	public Entry_DefaultCommentTitle(Configuration _c_) {
		super(_c_);
	}

	@Override
	public final void eval(Scope s, PrintWriter o) {
		writeNonEmptyWithDefaultErrorHandling(s, o, () -> s.getCurrentEntry().getDefaultCommentTitle());
	}

}
