/*
 * Reports, for one label name, its entry, added and removed counts.
 */
package com.bralatix.sdk;

public interface LabelActivity {
    public LabelName getLabelName();

    public int getEntryCount();

    public int getAddedCount();

    public int getRemovedCount();
}
