/*
 * Implements ProjectTag's getProject by returning the project of the current draft's edit target
 * itself, or null when the draft or target is missing or another runtime error occurs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/** Outputs the current draft edit target project, or nothing if no target is found */
public final class PersonalDraft_EditTarget_Project extends ProjectTag
{
    protected final Project getProject(Scope scope)
    {
        try
        {
            // A null edit target throws here and is logged as a missing object.
            return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getProject();
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re)
        {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        
        return null;
    }
}
