/*
 * Boolean scope tag that is true only when the current search result is internal and its document
 * loads, and on success puts that document into scope as the displayed entry. The document is
 * loaded through a journal request built from the tag's document attributes without text chunking.
 * The optional requireValid attribute can also reject an invalid document. Authentication and
 * document-load failures are logged and yield false.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.query.tag.EntryTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Retrieves document associated with the current search result
 * and populates the scope with it.
 */
public final class SearchResultDocumentTag extends BooleanScopeTag
{
    
    public SearchResultDocumentTag(Configuration config)
    {
        super(config);
    }
    
    @Override
    public final boolean isTrue(Scope scope)
    {
        SearchResult<?> result = SearchEngineResultDocuments.getCurrentSearchResult(scope);
        
        // result and/or document may be null
        if(result == null)
        {
            return false;
        }
        
        // doc could be external
        if(result.isExternal())
        {
            return false;
        }
        
        try
        {
            // A fresh list is registered as the displayed entries before the document loads, and
            // the same list object is later passed to modifyScopeForDocument, so both steps share
            // it.
            List<TractionId> entriesDisplayed = new ArrayList<>();
            Entries.setEntriesDisplayed(scope, entriesDisplayed);

            Document doc = result.getDocument(getJournalRequest(scope));
            if (doc == null) { return false; }
            
            if ( !meetsValidRequirement(scope, doc) )
            {
                Debug.logWarning("The search result document " + result +
                        " could not be displayed because the document " + doc + " was missing or invalid.");
                return false;
            }
            
            Entries.modifyScopeForDocument(scope, doc, entriesDisplayed, true);
            // Reached only on the success path; every false return after the list is registered
            // leaves entries.type unset by this method.
            scope.setVariable("entries.type", "extsearchresult");
            
            return true;
        }
        catch(AuthenticationException | DocumentLoadFailedException de)
        {
            Debug.logWarning(Debug.extsearch, de, "Failed to load the document for the search result "+result, scope);
            
            return false;
        }
    }
    
    private final boolean meetsValidRequirement(Scope scope, Document doc)
    {
    	// When requireValid is missing or does not read as true it defaults to false, so validity
    	// is checked only when it is explicitly true; for example, requireValid="true" with a
    	// document whose isValid is false makes isTrue log a warning and return false.
    	String requireValid = getAttributeValue("requireValid", scope, null);
    	
    	if ( !NativeTypeConversion.stringToBoolean(requireValid, false) )
    	{
    		return true;
    	}
    	else if (doc.isValid())
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    private final CJournalRequest getJournalRequest(Scope scope)
    {
    	StickyJournalRequestModifications mods = new Tag.TagAttributesStickyJournalRequestModifications(scope, "document", EntryFormat.class);

        // journal request without text chunking
        return EntryTag.getNoChunkingTagAttributesJournalRequest(mods, scope, true);
    }

}
