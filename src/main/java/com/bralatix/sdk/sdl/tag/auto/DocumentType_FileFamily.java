/*
 * Reports, as a BooleanTag, whether the DocumentType in scope belongs to the file family.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.search.DocumentType;

/**
 * Is this document type in the file family?
 */
public final class DocumentType_FileFamily
extends BooleanTag {

	public DocumentType_FileFamily(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final boolean isTrue(Scope aScope) {
		// The DocumentType lookup runs inside the supplier, and false is the default passed to the
		// helper with it.
		return isTrueWithDefaultErrorHandling(aScope, () -> {
			return aScope.getCurrent(DocumentType.class).isFileFamily();
		}, false);
	}

}
