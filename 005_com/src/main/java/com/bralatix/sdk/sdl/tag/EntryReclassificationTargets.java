/*
 * Lists the target ids from the current entry's reclassification summary as a "multi"-typed entry
 * list.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;

public class EntryReclassificationTargets extends Entries
{
    public EntryReclassificationTargets(Configuration config)
    {
        super(config);
    }

    @Override
    public String getType(Scope scope)
    {
        return "multi";
    }

    @Override
    public TractionId[] getTractionIds(Scope scope)
    {
        try
        {
            Entry entry = scope.getCurrentEntry();
            ReclassificationSummary summary = entry.getReclassificationSummary();
            return summary.getTargetIds();
        }
        catch (NullPointerException npe)
        {
            // With no current entry or no summary, the NullPointerException thrown above becomes a
            // null id array.
            return null;
        }
    }
}
