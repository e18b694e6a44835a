package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

/**
 * Supplies the search document id for the entry that is current in the scope, or null when the
 * scope has no entry.
 */
public final class EntrySearchEngineDocument extends AbstractDocumentTag {

	//
	// AbstractDocumentTag interface
	//

	@Override
	protected String getDocumentId(Scope scope, SearchEngine<?, ?> engine) {
		// Get the current entry and use it to create a search document id
		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}

		// If the entry is a proxy, get the proxy's document id. Otherwise, we
		// create a document id from the entry id.
		if (entry.isProxy()) {
			// A proxy entry takes its id from the proxy, so that it resolves to the same document
			// as the proxy itself.
			return entry.getProxy().getDocumentId(engine);
		} else {
			return engine.getSearchConnector().addCollectionToId(entry.getDocumentIdForSearchIndex());
		}
	}
}
