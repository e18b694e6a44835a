/*
 * Supplies AbstractDocumentTag with the ID of the Document held in the scope variable
 * current.Document, converted to its search-index ID and given the engine's collection by the
 * connector. If the variable holds no Document, a missing-object warning is logged and null is
 * returned, which makes the tag evaluate false without searching.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.SearchEngine;

public final class DocumentSearchEngineDocument extends AbstractDocumentTag {

    @Override
    protected final String getDocumentId(final Scope scope, final SearchEngine<?, ?> engine) {
        final String currentDocumentId = getCurrentDocumentId(scope);

        if (currentDocumentId == null) {
            return null;
        }

        return engine.getSearchConnector().addCollectionToId(currentDocumentId);
    }

    private final String getCurrentDocumentId(final Scope scope) {

        final Document document = scope.getVariable("current.Document", Document.class);

        if (document != null) {
            return document.getDocumentIdForSearchIndex();
        }

        logMissingObjectWarning(scope, new MissingObjectException("No Document or document ID in scope"));

        return null;
    }


}
