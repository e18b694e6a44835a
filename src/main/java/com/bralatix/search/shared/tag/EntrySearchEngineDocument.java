/*
 * Supplies AbstractDocumentTag with the search-index document id of the scope's current entry. A
 * proxy entry delegates to the proxy's id for this engine; a plain entry gets the connector's
 * collection added to its index id.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

public final class EntrySearchEngineDocument extends AbstractDocumentTag {

	public EntrySearchEngineDocument(final Configuration configuration) {
		super(configuration);
	}

	@Override
	protected String getDocumentId(
		final Scope scope,
		final SearchEngine engine
	) {
		final Entry entry = scope.getCurrentEntry();
		// With no current entry, a warning is logged and the null id is returned.
		if (entry == null) {
			this.logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		if (entry.isProxy()) {
			return entry.getProxy().getDocumentId(engine);
		} else {
			return engine.getSearchConnector().addCollectionToId(
				entry.getDocumentIdForSearchIndex()
			);
		}
	}
}
