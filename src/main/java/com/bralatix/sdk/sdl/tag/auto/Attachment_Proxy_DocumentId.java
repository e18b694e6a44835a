/*
 * Writes the proxy's document id for the search engine object that the scope holds as current.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;

import java.io.PrintWriter;

/**
 * Returns the Attachment proxy's document id for the current search engine.
 */
public final class Attachment_Proxy_DocumentId extends Tag
{
    public Attachment_Proxy_DocumentId(Configuration config) {
        super(config);
    }

    /**
     * scope.getCurrent(SearchEngine.class) looks up the current search engine by its type; it and
     * the attachment's proxy are both resolved inside the lambda, so each evaluation uses the
     * scope as it stands at that moment.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getProxy().getDocumentId(scope.getCurrent(SearchEngine.class))
        );
    }
}
