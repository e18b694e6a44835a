/*
 * Boolean tag that is true only when the scope's current document reports itself valid. With no
 * document it logs a warning and is false.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.search.Document;

public final class DocumentValid extends BooleanTag
{
    @Override
    public final boolean isTrue(final Scope scope)
    {
        final Document doc = Entries.getCurrentDocument(scope);
        if (doc == null) {
            logMissingObjectWarning(scope, Document.class);
            return false;
        }
        if (doc.isValid()) {
            return true;
        } else {
            return false;
        }
    }
}
