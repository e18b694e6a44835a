package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;

import java.io.PrintWriter;

/**
 * Entry field provider that provides the current moderation status of an entry.
 */
public final class ModerationStatusEntryField extends EntryField {

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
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
        return this.createDefaultValueSetForString(getEntryStatusDisplayName(entry));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueDifferences<String> getSupportedDifferences(Entry current, Entry previous) {
        return this.getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    /**
     * Retrieves the current status of the entry.
     *
     * @param entry
     *            the entry
     * @return the display name of the current status of the entry, or {@code null} if the entry does not match the required type
     */
    public final String getEntryStatusDisplayName(Entry entry) {
        // Entries of the wrong type yield null rather than a status name.
        if (!this.matchesRequiredType(entry)) {
            return null;
        }
        return entry.getStatusDisplayName();
    }
}
