/*
 * Reports, as a BooleanTag, whether the DocumentType in scope belongs to the entry family.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.search.DocumentType;

/**
 * Is this document type in the entry family?
 */
public final class DocumentType_EntryFamily
extends BooleanTag {

	public DocumentType_EntryFamily(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final boolean isTrue(Scope aScope) {
		// The DocumentType lookup runs inside the supplier, and false is the default passed to the
		// helper with it.
		return isTrueWithDefaultErrorHandling(aScope, () -> {
			return aScope.getCurrent(DocumentType.class).isEntryFamily();
		}, false);
	}

}
