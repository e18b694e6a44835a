package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the name to use when displaying this entry class in user interfaces in
 * the compact form.
 */
public final class EntryClass_ShortDisplayName
extends Tag {

	public EntryClass_ShortDisplayName(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// This is the compact display name rather than getDisplayName; the lookup stays inside
			// the lambda so that its exceptions reach the helper.
			return aScope.getCurrent(EntryClass.class).getShortDisplayName();
		});
	}

}
