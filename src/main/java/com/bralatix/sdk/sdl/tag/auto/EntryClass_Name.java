/*
 * Outputs the name of the EntryClass in scope through the non-empty write helper inherited from
 * Tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the name of the entry class.
 */
public final class EntryClass_Name
extends Tag {

	public EntryClass_Name(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// A scope with no current EntryClass fails here, inside the lambda the helper invokes.
			return aScope.getCurrent(EntryClass.class).getName();
		});
	}

}
