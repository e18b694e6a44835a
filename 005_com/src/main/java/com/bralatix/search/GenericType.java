/*
 * Document type that resolves no documents: loading returns null, the display name is the ID
 * itself, and no project is reported.
 */
package com.bralatix.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchResult;

public class GenericType extends DocumentType
{

	@Override
	public Document getDocument(
			CJournalRequest jrequest,
			String documentId,
			SearchResult<?> searchResult)
	throws DocumentLoadFailedException, AuthenticationException
	{
		return null;
	}

	@Override
	public String getDocumentDisplayName(Context context, String documentId)
	{
		return documentId;
	}

	@Override
	public int getProjectId(String documentId)
	{
		// -1 is the same no-project value that the other types return.
		return -1;
	}
}
