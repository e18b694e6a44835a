/*
 * Supplies the labels an entry's reclassification changed from, taken from the current entry's
 * summary, to the label-array handling inherited through EntryReclassificationLabels.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;

public class EntryReclassificationChangedFrom extends EntryReclassificationLabels
{
    public EntryReclassificationChangedFrom(Configuration config)
    {
        super(config);
    }

    @Override
    public LabelName[] getLabelNames(ReclassificationSummary summary)
    {
        return summary.getChangedFrom();
    }
}
