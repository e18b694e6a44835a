/*
 * Supplies the document ID for AbstractDocumentTag from the current attachment: its search-index
 * ID, with the engine's collection added by the connector. Without a current attachment it logs a
 * missing-object warning and returns null, so the tag evaluates false.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

/**
 * Document tag to retrieve the search engine entry for the current {@link Attachment}.
 */
public final class AttachmentSearchEngineDocument extends AbstractDocumentTag {

    @Override
    protected final String getDocumentId(final Scope scope, final SearchEngine<?, ?> engine) {

        final Attachment attachment = scope.getCurrentAttachment();

        if (attachment == null) {
            logMissingObjectWarning(scope, Attachment.class);
            return null;
        }

        return engine.getSearchConnector().addCollectionToId(attachment.getDocumentIdForSearchIndex());
    }

}
