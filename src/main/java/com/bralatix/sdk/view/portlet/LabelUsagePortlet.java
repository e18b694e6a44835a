package com.bralatix.sdk.view.portlet;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.iter.LabelUsageIterator;

/**
 * A specialized portlet that displays the labels and label weights of
 * this Traction context.
 *
 */
@Deprecated
public abstract class LabelUsagePortlet extends Portlet
{
    /**
     * Return a JournalRequest that describes the journal to generate with
     * this label usage.
     */
    public abstract CJournalRequest getJournalRequest();

    /**
     * Return an iterator that lists the Label/Usage pairs for this
     * portlet.
     */
    public abstract LabelUsageIterator getLabelUsage();
}
