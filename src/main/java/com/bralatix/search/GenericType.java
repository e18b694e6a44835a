/*
 * A document type with no ID parsing or document loading: every document lookup returns null, the
 * display name is the ID itself, and the project is always -1.
 */
package com.bralatix.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentId;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchResult;

public class GenericType extends DocumentType
{

    public GenericType(Configuration config)
    {
        super(config);
    }

    @Override
    public DocumentId getIdObject(String documentId)
    {
        // Throws for every input, so callers must not rely on getIdObject for this type.
        throw new NotQuiteImplementedException();
    }

    @Override
    public Document getDocument(CJournalRequest jrequest, String documentId) throws DocumentLoadFailedException, AuthenticationException
    {
        // Returns null for any ID, so callers must handle a missing document.
        return null;
    }

    @Override
    public Document getDocument(CJournalRequest jrequest, SearchResult<?> searchResult) throws DocumentLoadFailedException, AuthenticationException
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
        // -1 stands for no project, matching the convention in the other document types.
        return -1;
    }

}
