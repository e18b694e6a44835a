/*
 * Resolves the entry that owns the current entry and gives it to AbstractNormalEntryTag as the
 * single entry the tag works on.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Description of the SDL Tag "entry.owningentry".
 * 
 */

public final class Entry_OwningEntry extends AbstractNormalEntryTag {

	public Entry_OwningEntry(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final Entry getSingleEntry(Scope scope, CJournalRequest request, CJournalRequest subRequest) {
		// The "ownerType" attribute is read inside the lambda at evaluation time and passed with
		// subRequest. Unlike the version loaders, this method declares no checked exceptions.
		return getObjectWithDefaultErrorHandling(
				scope,
				() -> scope.getCurrentEntry().getOwningEntry(subRequest, getAttributeValue("ownerType", scope, null)),
				null);
	}

}
