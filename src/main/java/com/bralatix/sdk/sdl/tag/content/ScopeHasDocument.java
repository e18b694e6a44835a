package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;
import com.bralatix.sdk.search.Document;

/**
 * Tag for conditionals that check whether a current Document exists in the
 * current Scope.
 * <p>
 * Calls to this class should look like this in Java code: {@code <scopeHasDocument>
 * <hasDocumentTrueAction></hasDocumentTrueAction> </scopeHasDocument> or
 * this in .sdl code: {@code <scopeHasGeneric type="document"> <true>
 * <!-- The current scope has an document, so do stuff here. --> </true>
 * </scopeHasGeneric>}
 */
public final class ScopeHasDocument extends ScopeHasCurrent<Document> {

    /**
     * Constructor. Sets the configuration for this object.
     *
     * @param configuration The configuration this tag should use.
     */
    public ScopeHasDocument(Configuration configuration) {

        // The true or false decision is made by ScopeHasCurrent from what getCurrent returns.
        super(configuration);
    }

    /**
     * Get the current {@link Document} from Scope.
     *
     * @param scope The {@link Scope} being evaluated.
     *
     * @return {@link Document} referenced by system variable in {@link Scope}
     *         or null, if there is none.
     */
    @Override
    protected final Document getCurrent(final Scope scope) {

        // Unlike the other ScopeHas tags, the current document is looked up through Entries rather
        // than directly on the scope.
        return Entries.getCurrentDocument(scope);
    }
}
