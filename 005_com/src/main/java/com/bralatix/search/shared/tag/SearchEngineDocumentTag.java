/*
 * Resolves the document id from this tag's attributes, passing the scope and search engine through
 * to the inherited attribute lookup.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

public final class SearchEngineDocumentTag
extends AbstractDocumentTag {

    @Override
    protected final String getDocumentId(Scope scope, SearchEngine<?, ?> engine) {
        return getDocumentIdFromAttributes(scope, engine);
    }

}
