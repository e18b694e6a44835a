package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.DocumentType;

import java.io.PrintWriter;

/**
 * Get the name to use when displaying this document type in user interfaces in
 * the compact form.
 */
public final class DocumentType_ShortDisplayName
extends Tag {

	public DocumentType_ShortDisplayName(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// This is the compact form, kept apart from DocumentType_DisplayName; the lookup stays
			// inside the lambda so its exceptions reach the helper.
			return aScope.getCurrent(DocumentType.class).getShortDisplayName();
		});
	}

}
