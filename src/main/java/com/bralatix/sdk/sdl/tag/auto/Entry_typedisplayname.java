/*
 * Writes the display text of the current Entry's content entry type, using the same lambda-based
 * write helper as the other Entry tags.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class Entry_typedisplayname extends com.bralatix.sdk.sdl.Tag {
	public Entry_typedisplayname(Configuration config) {
		super(config);
	}
	public final void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope,out,()->
			scope.getCurrentEntry().getContentEntryTypeDisplayText());
	}
}
