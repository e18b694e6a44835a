package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;

import java.io.PrintWriter;

/**
 * Entry field provider that returns no results.
 *
 */
public final class NullEntryField extends EntryField {

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        // Not used
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean supportsMultipleValues() {
        return false;
    }

    /**
     * Returns an empty value set.
     *
     * @param entry
     *            ignored, as an empty set is always returned
     * @return an empty value set
     */
    @Override
    public final ValueSet<?> getValues(Entry entry) {
        return this.emptyValues();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueDifferences<Object> getSupportedDifferences(Entry current, Entry previous) {
        // Both sides are empty
        ValueSet<Object> empty = this.emptyValues();
        // The same empty set is used on both sides, so no differences can ever be reported.
        return this.getDefaultSupportedDifferences(empty, empty);
    }
}
