/*
 * Outputs the internal name of the DocumentType in scope through the non-empty write helper
 * inherited from Tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.DocumentType;

import java.io.PrintWriter;

/**
 * Get the internal name of the document type.
 */
public final class DocumentType_Name
extends Tag {

	public DocumentType_Name(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// A scope with no current DocumentType fails here, inside the lambda the helper
			// invokes.
			return aScope.getCurrent(DocumentType.class).getName();
		});
	}

}
