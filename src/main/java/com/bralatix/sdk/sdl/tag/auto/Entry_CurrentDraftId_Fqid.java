/*
 * Prints the fqid of the current entry's current draft id, converted with String.valueOf inside a
 * lambda that the inherited write helper evaluates.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentDraftId_Fqid extends Tag {

	public Entry_CurrentDraftId_Fqid(Configuration _c_) {
		super(_c_);
	}

	@Override
	public final void eval(Scope s, PrintWriter o) {
		writeNonEmptyWithDefaultErrorHandling(s, o, () -> String.valueOf(s.getCurrentEntry().getCurrentDraftId().getFqid()));
	}

}
