/*
 * Gives a foreach tag the property names of the new entry in scope as its loop source. When no new
 * entry is present, it logs a warning and returns null.
 */
package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.Arrays;
import java.util.List;

public final class EditEntryPropertyNames extends SimpleAbstractForeach<String> {

    @Override
    public final List<String> getSource(final Scope scope) {
        final NewContentEntry newEntry = scope.getCurrent(NewContentEntry.class);
        if (newEntry == null) {
            logMissingObjectWarning(scope, NewContentEntry.class);
            return null;
        }
        // Arrays.asList gives a fixed-size list backed by the names array.
        return Arrays.asList(newEntry.getProperties().getPropertyNames());
    }
}
