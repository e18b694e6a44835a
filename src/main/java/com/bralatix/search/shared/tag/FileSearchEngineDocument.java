/*
 * Supplies AbstractDocumentTag with the search-index document id of the scope's current file,
 * adding the engine connector's collection to the file's index id. If no file is current, it logs
 * a warning and returns null.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

public class FileSearchEngineDocument extends AbstractDocumentTag {

	public FileSearchEngineDocument(final Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final String getDocumentId(
		final Scope scope,
		final SearchEngine engine
	) {
		final File file = scope.getCurrentFile();
		if (file == null) {
			this.logMissingObjectWarning(scope, File.class);
			return null;
		}
		return engine.getSearchConnector().addCollectionToId(
			file.getDocumentIdForSearchIndex()
		);
	}
}
