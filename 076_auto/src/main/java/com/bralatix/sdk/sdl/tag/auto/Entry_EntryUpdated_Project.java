/*
 * Supplies the project of the current entry's updated entry to the ProjectTag base, or null when
 * the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Project
 */
public final class Entry_EntryUpdated_Project extends ProjectTag
{
    @Override
   protected final Project getProject(Scope scope)
    {
        try {
            return scope.getCurrentEntry().getEntryUpdated().getProject();
        }
        catch (NullPointerException npe) { 
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // This line is reached only after a caught exception; a lookup that succeeds returns
        // above, even when its value is null.
        return null;
    }
}
