/*
 * Exposes the title of the goal that owns an entry. getGoal returns null for an entry that is not
 * of the required type; otherwise it asks the entry for its owning goal through a fresh clean
 * journal request. getValues turns a null goal into an empty set, and any other goal into a string
 * set built from the goal's title text.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;

public class GoalTitleEntryField extends EntryField
{
    // ***** init *****


    public GoalTitleEntryField(Configuration configuration)
    {
        super(configuration);
    }


    // ***** values *****


    @Override
    public final ValueSet<String> getValues(Entry entry)
    {
        ValueSet<String> rval;

        Entry goal = getGoal(entry);
        if (goal == null) {
            rval = emptyValues();

        } else {
            rval = createDefaultValueSetForString(goal.getTitleText());
        }

        return rval;
    }


    @Override
    protected ValueDifferences<String> getSupportedDifferences(
        Entry currentEntry,
        Entry previousEntry)
    {
        return getDefaultSupportedDifferences(getValues(currentEntry), getValues(previousEntry));
    }


    // ***** other *****


    public Entry getGoal(Entry entry)
    {
        Entry rval;
        if (!matchesRequiredType(entry)) {
            rval = null;

        } else {
            rval = entry.getOwningGoal(entry.getContext().createCleanJournalRequest());
        }
        return rval;
    }
}
