package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

/**
 * <p>Loads a document from the specified {@link SearchEngine} using the
 * currently configured {@link Attachment} in scope.</p>
 *
 * @see SearchEngine
 * @see Attachment
 */
public final class AttachmentSearchEngineDocument
		extends AbstractDocumentTag
{
	//****************
	//*  CONSTRUCTOR
	//****************

	public AttachmentSearchEngineDocument(Configuration config)
	{
		super(config);
	}

	//********************************
	//*  FIELDS AND OVERRIDDEN FIELDS
	//********************************

	@Override
	protected final String getDocumentId(Scope scope, SearchEngine engine)
	{
		Attachment attachment = scope.getCurrentAttachment();
		// Without an attachment in scope no ID exists and the tag is false.
		if (attachment == null)
		{
			logMissingObjectWarning(scope, Attachment.class);
			return null;
		}

		// The collection is added because the base class compares and searches by the full ID.
		return engine.getSearchConnector().addCollectionToId(attachment.getDocumentIdForSearchIndex());
	}
}
