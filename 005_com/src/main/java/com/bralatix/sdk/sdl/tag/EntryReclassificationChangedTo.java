package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReclassificationSummary;

/**
 * Exposes the labels the reclassification changed to.
 */
public class EntryReclassificationChangedTo extends EntryReclassificationLabels
{
    @Override
    public LabelName[] getLabelNames(ReclassificationSummary summary)
    {
        return summary.getChangedTo();
    }
}
