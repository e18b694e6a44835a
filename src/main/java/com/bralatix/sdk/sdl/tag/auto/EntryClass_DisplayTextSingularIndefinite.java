package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Get the word to use to display a single entry of this entry class using the
 * indefinite article.
 */
public final class EntryClass_DisplayTextSingularIndefinite
extends Tag {

	public EntryClass_DisplayTextSingularIndefinite(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// Unlike EntryClass_DisplayTextSingular, this returns the form with the indefinite
			// article; any lookup exception is raised inside the lambda.
			return aScope.getCurrent(EntryClass.class).getDisplayTextSingularIndefinite();
		});
	}

}
