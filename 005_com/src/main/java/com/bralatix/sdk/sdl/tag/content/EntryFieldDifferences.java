/*
 * Loops over the added or removed values of the EntryField.ValueDifferences in scope. It reuses
 * the whole EntryFieldValues loop and replaces only the source of the value set.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;

public final class EntryFieldDifferences extends EntryFieldValues
{
    private volatile boolean showAdded;

    @Override
    public final void setConfiguration(Configuration config)
    {
        super.setConfiguration(config);

        // Any show value other than removed, compared case-insensitively, selects added. An absent
        // property also selects added, since equalsIgnoreCase(null) is false. For example,
        // show=REMOVED selects removed.
        this.showAdded = !"removed".equalsIgnoreCase(config.getProperty("show"));
    }

    @Override
    protected final EntryField.ValueSet<?> getEntryFieldValues(Scope scope, Entry entry, EntryField entryField)
    {
        final EntryField.ValueDifferences<?> diffs = scope.getCurrent(EntryField.ValueDifferences.class);

        if (diffs == null)
        {
            logMissingObjectWarning(scope, EntryField.ValueDifferences.class);
            // Returning null here makes the parent's getValues return null, so no loop runs.
            return null;
        }

        if (showAdded)
        {
            return diffs.added();
        }
        else
        {
            return diffs.removed();
        }
    }
}
