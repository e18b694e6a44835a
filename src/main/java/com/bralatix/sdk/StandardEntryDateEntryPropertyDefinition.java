package com.bralatix.sdk;

/**
 * Access to entry property definitions used for standard entry dates.
 */
public interface StandardEntryDateEntryPropertyDefinition
{
    /**
     * Name of the entry property holding the date.
     */
    public String getEntryPropertyName();
    public String getAllDayEntryPropertyName();
    public boolean getAllDayDefault();
}
