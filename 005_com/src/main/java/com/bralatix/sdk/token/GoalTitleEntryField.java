package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;

import java.io.PrintWriter;

/**
 * Entry field provider that provides the title of the owning goal of the current entry.
 */
public class GoalTitleEntryField extends EntryField {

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
    public final ValueSet<String> getValues(Entry entry) {
        // A null goal covers both a mismatched entry type and an entry with no owning goal.
        Entry goal = this.getGoal(entry);
        if (goal == null) {
            return this.emptyValues();
        }
        return this.createDefaultValueSetForString(goal.getTitleText());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueDifferences<String> getSupportedDifferences(Entry current, Entry previous) {
        return this.getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    /**
     * Retrieves the goal of the entry.
     *
     * @param entry
     *            the entry
     * @return the owning goal of the entry, or {@code null} if there is none
     */
    public Entry getGoal(Entry entry) {
        if (!this.matchesRequiredType(entry)) {
            return null;
        }
        // A fresh clean journal request is created for every lookup.
        return entry.getOwningGoal(entry.getContext().createCleanJournalRequest());
    }
}
