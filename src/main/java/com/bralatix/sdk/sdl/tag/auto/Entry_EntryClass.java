/*
 * Supplies the current entry's entry class to the inherited EntryClassTag through getEntryClass.
 * The class is read in a lambda given to getObjectWithDefaultErrorHandling, with null as its third
 * argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.EntryClassTag;

public final class Entry_EntryClass extends EntryClassTag
{
    public Entry_EntryClass (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    protected final EntryClass getEntryClass (final Scope scope)
    {
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getEntryClass(), null);
    }
}
