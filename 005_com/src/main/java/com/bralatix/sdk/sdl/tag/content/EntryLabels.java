/*
 * Hands the current Entry's full label set to the LabelsTag base, which lists those labels; with
 * no current Entry it reports the missing object and returns null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.sdl.Scope;

/**
 * Lists the labels associated with the current Entry.
 */
public final class EntryLabels extends LabelsTag
{
    @Override
    protected final LabelSet getLabels(Scope scope)
    {
        Entry entry = scope.getCurrentEntry();
        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        return entry.getAllLabels();
    }
}
