/*
 * Supplies the entries owned by the current entry as the set that the inherited entries query tag
 * iterates over.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_ownedentries extends Entries {
    public Entry_ownedentries(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected final EntrySet getEntrySet(Scope scope, CJournalRequest origin, CJournalRequest refinement) {
        return getObjectWithDefaultErrorHandling(scope, () -> {
            Entry currentEntry = scope.getCurrentEntry();
            // The optional "type" attribute, which defaults to null, narrows the owned entries by
            // type.
            String type = getAttributeValue("type", scope, null);

            // The refinement request from the enclosing query is passed on, so its constraints
            // apply to the owned-entry lookup. A failure yields the default null.
            return currentEntry.getOwnedEntries(refinement, type);
        }, null);
    }
}
