/*
 * Takes the document id from the tag's attributes through AbstractDocumentTag's
 * getDocumentIdFromAttributes instead of from a current entry, file or proxy.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

public final class SearchEngineDocumentTag extends AbstractDocumentTag {

	public SearchEngineDocumentTag(final Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final String getDocumentId(
		final Scope scope,
		final SearchEngine engine
	) {
		return getDocumentIdFromAttributes(scope, engine);
	}
}
