/*
 * Returns either the added or the removed values from the value differences in the current scope,
 * overriding the parent's value lookup; the "show" setting picks which side.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;

public final class EntryFieldDifferences extends EntryFieldValues {
    private volatile boolean showAdded;

    public EntryFieldDifferences(Configuration config) {
        super(config);
        // Any "show" value other than "removed", in any case, selects added values, and so does an
        // unset property.
        this.showAdded = !"removed".equalsIgnoreCase(config.getProperty("show"));
    }

    @Override
    protected final EntryField.ValueSet<?> getEntryFieldValues(final Scope scope, final Entry entry, final EntryField entryField) {
        @SuppressWarnings("unchecked")
        final EntryField.ValueDifferences<?> diffs = scope.getCurrent(EntryField.ValueDifferences.class);
        // With no differences in scope, a warning is logged and null is returned.
        if (diffs == null) {
            logMissingObjectWarning(scope, EntryField.ValueDifferences.class);
            return null;
        }
        if (showAdded) {
            return diffs.added();
        } else {
            return diffs.removed();
        }
    }
}
