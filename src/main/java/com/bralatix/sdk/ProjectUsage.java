package com.bralatix.sdk;

import com.bralatix.sdk.iter.EntryIterator;

import java.util.Date;

/**
 * Represents a project's current usage, including last modification date
 * and number of entries, as returned by {@link Project#getUsageForReport(Context)}.
 */
public interface ProjectUsage {
    /**
     * Returns the project these usage figures describe.
     */
    public Project getProject();

    /**
     * Returns the total number of entries in the project.
     */
    public int getEntryCount();

    /**
     * Returns the entries of the project.
     */
    public EntryIterator getEntries();

    /**
     * Returns the entry date of the last change in the project.
     */
    public Date getLastEntryDate();
}
