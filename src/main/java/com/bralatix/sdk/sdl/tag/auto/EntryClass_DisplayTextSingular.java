package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the word to use to display a single entry of this entry class.
 */
public final class EntryClass_DisplayTextSingular
extends Tag {

	public EntryClass_DisplayTextSingular(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// The singular word is returned as is; exceptions from the scope lookup or the getter
			// are raised inside the lambda that the helper calls.
			return aScope.getCurrent(EntryClass.class).getDisplayTextSingular();
		});
	}

}
