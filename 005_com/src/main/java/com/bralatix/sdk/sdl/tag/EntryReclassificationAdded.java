/*
 * Supplies the labels listed as added in the current entry's reclassification summary to the
 * label-array handling inherited through EntryReclassificationLabels.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;

public class EntryReclassificationAdded extends EntryReclassificationLabels
{
    public EntryReclassificationAdded(Configuration config)
    {
        super(config);
    }

    @Override
    public LabelName[] getLabelNames(ReclassificationSummary summary)
    {
        return summary.getAdded();
    }
}
