/*
 * Single-entry tag that yields a fresh load of the current entry, which the inherited normal-entry
 * logic then uses.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_reload extends AbstractNormalEntryTag {
    public Entry_reload(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected final Entry getSingleEntry(Scope scope, CJournalRequest origin, CJournalRequest refinement) {
        // A failure in the reload goes to the shared object error-handling wrapper, which has null
        // as its default entry.
        return getObjectWithDefaultErrorHandling(scope, () -> {
            Entry currentEntry = scope.getCurrentEntry();

            // Only the refinement request is forwarded to reload; the origin request is not
            // passed.
            return currentEntry.reload(refinement);
        }, null);
    }
}
