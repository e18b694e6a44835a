/*
 * Document-loading tag that takes its ID from the Document in scope: it reads that document's
 * search-index ID and has the engine's connector add the collection to it, giving the full ID that
 * the base tag searches for and caches. With no Document in scope it logs a missing-object warning
 * and the tag evaluates false.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.SearchEngine;

/**
 * <p>Loads a document from the specified <code>SearchEngine</code> using the document in scope.</p>
 */
public final class DocumentSearchEngineDocument
		extends AbstractDocumentTag
{
	//****************
	//*  CONSTRUCTOR
	//****************

	public DocumentSearchEngineDocument(Configuration config)
	{
		super(config);
	}

	//********************************
	//*  FIELDS AND OVERRIDDEN FIELDS
	//********************************

	@Override
	protected final String getDocumentId(Scope scope, SearchEngine engine)
	{
		String currentDocumentId = getCurrentDocumentId(scope);
		if (currentDocumentId == null)
		{
			return null;
		}
		return engine.getSearchConnector().addCollectionToId(currentDocumentId);
	}

	private final String getCurrentDocumentId(Scope scope)
	{
		Document document = scope.getCurrent(Document.class);
		if (document != null)
		{
			return document.getDocumentIdForSearchIndex();
		}

		logMissingObjectWarning(scope, new MissingObjectException("No Document or document ID in scope"));
		return null;
	}
}
