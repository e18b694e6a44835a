/*
 * Supplies the labels listed as removed in the current entry's reclassification summary to the
 * label-array handling inherited through EntryReclassificationLabels.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;

public class EntryReclassificationRemoved extends EntryReclassificationLabels
{
    public EntryReclassificationRemoved(Configuration config)
    {
        super(config);
    }

    @Override
    public LabelName[] getLabelNames(ReclassificationSummary summary)
    {
        return summary.getRemoved();
    }
}
