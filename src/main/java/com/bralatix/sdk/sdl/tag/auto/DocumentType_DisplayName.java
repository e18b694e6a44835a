package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.DocumentType;

import java.io.PrintWriter;

/**
 * Get the name to use when displaying this document type in user interfaces.
 */
public final class DocumentType_DisplayName
extends Tag {

	public DocumentType_DisplayName(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// The display name is returned as is for the helper to write; a scope without a
			// current DocumentType throws inside the lambda.
			return aScope.getCurrent(DocumentType.class).getDisplayName();
		});
	}

}
