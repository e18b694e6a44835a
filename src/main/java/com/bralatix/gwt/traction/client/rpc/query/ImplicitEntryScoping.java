/*
 * Entry-type scoping for exactly one type: subclasses name the type, and the final
 * getRequestedIndexEntryTypes wraps it in a set.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import java.util.HashSet;

public abstract class ImplicitEntryScoping extends EntryTypesScoping
{
    public ImplicitEntryScoping()
    {
    }

    public ImplicitEntryScoping(boolean includeTemplates)
    {
        super(includeTemplates);
    }

    /**
     * Builds a new one-element set on each call, so callers can change the returned set without
     * affecting later calls.
     */
    @Override
    public final HashSet<String> getRequestedIndexEntryTypes()
    {
        final HashSet<String> indexEntryTypes = new HashSet<String>();

        indexEntryTypes.add(getSingleIndexEntryType());

        return indexEntryTypes;
    }

    protected abstract String getSingleIndexEntryType();
}
