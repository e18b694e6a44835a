/*
 * Usage of one label name: its entry count, relative entry count and entries, plus sort orders by
 * name or activity.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.iter.EntryIterator;

public interface LabelUsage {
    public static enum SortOrder {
        ASCENDING_ALPHABETICAL,
        DESCENDING_ALPHABETICAL,
        ASCENDING_ACTIVITY,
        DESCENDING_ACTIVITY;
    }
    public LabelName getLabelName();

    public int getEntryCount();

    public EntryIterator getEntries();

    public int getRelativeEntryCount();
}
