package com.bralatix.search.shared.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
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
 * Tag that tries to load the document of the current search result. If
 * the current search result contains an internal resource reference, the
 * loaded document is put into the scope as the displayed entries. If the
 * search result contains an external resource reference, such as a URI,
 * the document tag fails and returns <code>false</code>.
 */
public final class SearchResultDocumentTag extends BooleanScopeTag
{
    @Override
    public final boolean isTrue(Scope scope)
    {
        final SearchResult<?> result = SearchEngineResultDocuments.getCurrentSearchResult(scope);
        if (result == null)
            return false;
        if (result.isExternal())
            return false; //documents of external search results can't be loaded internally
        try
        {
            //register the displayed entries list before the document is loaded
            List<TractionId> entriesDisplayed = new ArrayList<TractionId>();
            Entries.setEntriesDisplayed(scope, entriesDisplayed);
            Document doc = result.getDocument(getJournalRequest(scope));
            if (doc == null)
                return false;
            if (!meetsValidRequirement(scope, doc))
            {
                Debug.logWarning("The search result document " + result +
                        " could not be displayed because the document " + doc +
                        " was missing or invalid.");
                return false;
            }
            // The scope is changed only after the document loaded and passed the validity check;
            // earlier returns leave just the empty entries list.
            Entries.modifyScopeForDocument(scope, doc, entriesDisplayed, true);
            scope.setVariable("entries.type", "extsearchresult");
            return true;
        }
        catch (AuthenticationException|DocumentLoadFailedException e)
        {
            Debug.logWarning(Debug.extsearch, e, "Failed to load the document for the search result " +
                result, scope);
            return false;
        }
    }

    private final boolean meetsValidRequirement(Scope scope, Document doc)
    {
        // The "requireValid" attribute defaults to false, so without it any loaded document is
        // accepted regardless of doc.isValid().
        if (!NativeTypeConversion.stringToBoolean(getAttributeValue("requireValid", scope, null), false))
            return true;
        else if (doc.isValid())
            return true;
        return false;
    }

    private final CJournalRequest getJournalRequest(Scope scope)
    {
        // Journal request settings come from the tag's "document"-prefixed attributes, and
        // chunking is turned off for the load.
        StickyJournalRequestModifications mods = new Tag.TagAttributesStickyJournalRequestModifications(scope,
                "document", EntryFormat.class);
        return EntryTag.getNoChunkingTagAttributesJournalRequest(mods, scope, true);
    }
}
