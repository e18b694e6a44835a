/*
 * Builds a set of candidate names for an entry: its title, plus the name and display name of its
 * containing project. getValues returns an empty set for entries outside the required type.
 * Otherwise the title value also carries a link and a scope item, while the two project names are
 * plain strings. Differences compare the value sets built for the current and previous entries.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
 * Entry field provider that provides possible names for the current entry that might be recognized or suggested by another entity.
 * <p>
 * This entry field is used for automated entry suggestion features.
 */
public final class EntrySuggestionEntryField extends EntryField {

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        // No properties are read, so validation never reports a problem.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean supportsMultipleValues() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ValueSet<String> getValues(Entry entry) {
        if (!this.matchesRequiredType(entry)) {
            return this.emptyValues();
        }

        // Values go into an immutable set in insertion order, and the set drops any value equal to
        // one already added.
        ImmutableSet.Builder<EntryField.Value<String>> values = ImmutableSet.builder();

        values.add(this.createEntryTitleValue(entry));
        Project project = entry.getContainingProject();
        values.add(this.createSimpleStringValue(project.getName()));
        values.add(this.createSimpleStringValue(project.getDisplayName()));
        return new EntryField.SimplestValueSet<>(values.build());
    }

    private final Value<String> createEntryTitleValue(Entry entry) {
        final Item titleItem = entry.getTitleItem();

        // titleItem is captured here so that the link points at the entry owning the title item
        // and scope changes set that same item as current.
        return new SimpleStaticValue<String>(entry.getTitleText()) {
            @Override
            public final String getNormalUrl(TractionUrlGenerator urlgen) {
                return urlgen.singleEntry(titleItem.getEntry().getTractionId());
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

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueDifferences<String> getSupportedDifferences(Entry current, Entry previous) {
        return this.getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }
}
