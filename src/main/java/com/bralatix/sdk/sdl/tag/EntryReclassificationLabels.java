/*
 * Resolves label names for the current scope's entry by fetching its reclassification summary and
 * handing it to a subclass's summary-to-labels mapping.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.sdl.Scope;

public abstract class EntryReclassificationLabels extends LabelNameArrayTag
{
    protected EntryReclassificationLabels(Configuration config)
    {
        super(config);
    }

    public abstract LabelName[] getLabelNames(ReclassificationSummary summary);

    @Override
    public LabelName[] getLabelNames(Scope scope)
    {
        try
        {
            Entry entry = scope.getCurrentEntry();
            ReclassificationSummary summary = entry.getReclassificationSummary();
            return getLabelNames(summary);
        }
        catch (NullPointerException npe)
        {
            // Any NullPointerException gives null instead of an array, whether it comes from a
            // missing entry, a missing summary or the subclass mapping.
            return null;
        }
    }
}
