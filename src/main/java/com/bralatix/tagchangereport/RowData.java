package com.bralatix.tagchangereport;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;

/**
 * One line of the tag change report.
 */
public interface RowData
{
    public RowActionType getActionType();

    public Entry getSubjectEntry(); //the entry that caused the event
    public Entry getObjectEntry();  //the entry the event is relevant to.

    /**
     * Set only for tag add or remove rows; article and comment rows return null.
     */
    public LabelName getLabelName(); //if any; null means N/A
}
