package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the name to use when displaying this entry class in user interfaces.
 */
public final class EntryClass_DisplayName
extends Tag {

	public EntryClass_DisplayName(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// The display name is returned unchanged; the scope lookup runs inside the lambda, so
			// a scope without an EntryClass throws there.
			return aScope.getCurrent(EntryClass.class).getDisplayName();
		});
	}

}
