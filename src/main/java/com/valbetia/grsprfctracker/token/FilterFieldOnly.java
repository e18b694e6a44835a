/*
 * Defines an entry field that gives null for its values and null for its supported differences,
 * whatever entries are passed.
 */
package com.valbetia.grsprfctracker.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.EntryField;

public final class FilterFieldOnly extends EntryField {

    public FilterFieldOnly(Configuration configuration) {
        super(configuration);
    }

    public final ValueSet<?> getValues(Entry entry) {
        return null;
    }

    protected ValueDifferences<?> getSupportedDifferences(Entry current, Entry previous) {
        return null;
    }
}
