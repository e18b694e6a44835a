package com.bralatix.gwt.traction.client;

/**
 * Used to provide strings to search within an object.
 */
public interface SearchableStringsProvider<T> {

    /**
     * Returns the strings a search should be run against for the given object.
     */
    public String[] getSearchableStrings(T testObject);
}
