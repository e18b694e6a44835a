package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.query.tag.EntryTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Check for whether a particular external document ID is present and return that document as the current
 * SDL scope if it is.
 * 
 * The document ID comes from the <code>docid</code> URL parameter by default, but this can be overridden by
 * specifying the <code>param</code> attribute.
 * 
 * If the document can be loaded, the scope is modified to present the external document.
 * 
 * <h3>Attributes</h3>
 * 
 * <ul><li><code>param</code>: the URL parameter name to check. Defaults to <code>docid</code>. The value of
 *         this URL parameter must be a valid external document identifier.</li>
 *     <li>Journal request attributes can be set at the same tag level.</li></ul>
 */
public final class UrlDocument extends BooleanScopeTag {

    private static final String ATTR_NAME_PARAM = "param";

    public UrlDocument(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        // The param attribute names which URL parameter holds the ID; the tag is false when that
        // parameter is blank or absent.
        String documentId = SimpleProperties.loadString(scope.getContext().getUrl(),
            getAttributeValue(ATTR_NAME_PARAM, scope, "docid"));

        if (StringUtils.isBlank(documentId)) {
            return false;
        }

        try {
            // The list is registered on the scope before loading so the same instance is the one
            // filled by modifyScopeForDocument.
            List<TractionId> entriesDisplayed = new ArrayList<>();
            Entries.setEntriesDisplayed(scope, entriesDisplayed);

            Document doc = scope.getContext().getJournal().getDocument(documentId, getJournalRequest(scope));
            // A missing document gives false without touching the scope variables below.
            if (doc == null) {
                return false;
            }

            Entries.modifyScopeForDocument(scope, doc, entriesDisplayed, true);

            // Marks the scope as an external search result, after the scope has been switched to
            // the document.
            scope.setVariable("entries.type", "extsearchresult");
            UrlProxy.getOrSetSelectedEngine(this, scope);

            return true;
        } catch (DocumentLoadFailedException e) {
            Debug.logInfo(Debug.sdltag, e, "Failed to load the document with document ID " + documentId, scope);
            return false;
        } catch (AuthenticationException e) {
            // Authentication failures also invoke the denied handling before reporting false; load
            // failures only log.
            defaultOnDenied(scope, e);
            Debug.logInfo(Debug.sdltag, e, "Failed to load the document with document ID " + documentId, scope);
            return false;
        }
    }

    private final CJournalRequest getJournalRequest(Scope scope) {
        StickyJournalRequestModifications mods = new Tag.TagAttributesStickyJournalRequestModifications(scope,
            "document", EntryFormat.class);
        // Built from this tag's own journal request attributes, with "document" as the request
        // type.
        return EntryTag.getNoChunkingTagAttributesJournalRequest(mods, scope, true);
    }
}
