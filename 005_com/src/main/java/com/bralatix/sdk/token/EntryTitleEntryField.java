/*
 * Builds one display value per entry: the entry's title text, linked to the single-entry page of
 * the title item's entry. getValues wraps that value in a singleton set, and difference detection
 * runs both entries through getValues before using the default comparison. The value also points
 * the rendering scope at the title item.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * Entry field provider that returns the title text and a link to the entry.
 *
 */
public final class EntryTitleEntryField extends EntryField {

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        // No configuration accepted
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
     * {@inheritDoc}
     */
    @Override
    public final ValueSet<String> getValues(Entry entry) {
        return this.createSingletonValueSet(createEntryTitleValue(entry));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueDifferences<String> getSupportedDifferences(Entry current, Entry previous) {
        // Both entries go through getValues, so a type-mismatched entry contributes a null value
        // rather than being skipped.
        return this.getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    private final Value<String> createEntryTitleValue(Entry entry) {
        // Entries outside the required type get null instead of a value.
        if (!this.matchesRequiredType(entry)) {
            return null;
        }
        // Captured as a final local so the anonymous value's URL and scope overrides can reach it
        // later.
        final Item titleItem = entry.getTitleItem();

        return new SimpleStaticValue<String>(entry.getTitleText()) {
            @Override
            public final String getNormalUrl(TractionUrlGenerator urlgen) {
                return urlgen.singleEntry(titleItem.getEntry().getTractionId());
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public final String getUrl(TractionUrlGenerator urlgen, boolean filterUrlRequested) {
                // filterUrlRequested is ignored, so filtered and normal requests get the same
                // link.
                return this.getNormalUrl(urlgen);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public final void modifyScope(Scope scope) {
                scope.setCurrentItem(titleItem);
            }
        };
    }
}
