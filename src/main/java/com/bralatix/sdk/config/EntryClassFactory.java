package com.bralatix.sdk.config;

import com.bralatix.sdk.EntryClass;

import java.util.List;

/**
 * A factory for returning the entry classes known to this server
 *
 */
public interface EntryClassFactory
{
    /**
     * Return the entry class with the specified key
     *
     * @param key the key for the entry class to return
     *
     * @return the entry class with the specified key or null
     */
    EntryClass getEntryClass(String key);

    /**
     * Return the EntryClass enabled with the specified key if that entry
     * class does not exist return the EntryClass with fallBackKey
     * 
     * @param key the key for the entry class to return
     * @param fallBackKey the key to fall back too
     * @return entry class with the specified key
     */
    EntryClass getEffectiveEntryClass(String key, String fallBackKey);

    /**
     * Return all configured entry classes
     *
     * @return a list of all configured entry classes
     */
    List<EntryClass> getAllEntryClasses();

    /**
     * Return the entry classes that can be used when a new data entry
     * is created via the gui
     *
     * @return a list of the entry classes that can be used to create
     *         a new data entry
     */
    List<EntryClass> getSelectableEntryClasses();

    /**
     * Return the default entry class that should be used when no
     * specific entry class has been determined.
     *
     * @return default entry class
     */
    EntryClass getDefaultEntryClass();
}
