/*
 * Supplies the project of the original behind the current entry's updated entry to the ProjectTag
 * base, or null when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * Automatically generated class that implements {@link com.bralatix.sdk.sdl.Tag} for
 * Entry/EntryUpdated/Original/Project
 */
public final class Entry_EntryUpdated_Original_Project extends ProjectTag
{
    @Override
   protected final Project getProject(Scope scope)
    {
        try {
            return scope.getCurrentEntry().getEntryUpdated().getOriginal().getProject();
        }
        catch (NullPointerException npe) { 
            // A null link anywhere in the chain lands here, not in the broader RuntimeException
            // handler that follows.
            logMissingObjectWarning(scope, npe); 
        }
        catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return null;
    }
}
