package com.bralatix.search.shared.tag;

import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

/**
 * Supplies the search document id for the file that is current in the scope; subclasses cannot
 * override how the id is built.
 */
public class FileSearchEngineDocument extends AbstractDocumentTag {

	//
	// AbstractDocumentTag interface
	//

	@Override
	protected final String getDocumentId(Scope scope, SearchEngine<?, ?> engine) {
		// Get the current file and use it to create a search document id
		File file = scope.getCurrentFile();
		if (file == null) {
			logMissingObjectWarning(scope, File.class);
			return null;
		}

		// Create a document id from the file's search index id
		return engine.getSearchConnector().addCollectionToId(file.getDocumentIdForSearchIndex());
	}

}
