/*
 * Entries tag whose entry set is the current entry's separators, queried with the second request
 * parameter; the fetch runs inside the inherited object helper with null, and the base Entries tag
 * handles the resulting set.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_Separators extends Entries {

    public Entry_Separators(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected EntrySet getEntrySet(Scope scope, CJournalRequest ignoredSearchRequest, CJournalRequest request) {
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrentEntry().getSeparators(request),
                null);
    }

}
