package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.DocumentType;

import java.io.PrintWriter;

/**
 * Get the family of this document type.
 */
public final class DocumentType_Family
extends Tag {

	public DocumentType_Family(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final void eval(Scope aScope, PrintWriter aWriter) {
		writeNonEmptyWithDefaultErrorHandling(aScope, aWriter, () -> {
			// The family is returned unchanged to the helper; an exception from the
			// lookup is raised inside the lambda.
			return aScope.getCurrent(DocumentType.class).getFamily();
		});
	}

}
