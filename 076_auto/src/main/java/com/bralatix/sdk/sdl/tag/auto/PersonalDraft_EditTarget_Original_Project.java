/*
 * Implements ProjectTag's getProject by returning the project of the original behind the current
 * draft's edit target, or null when the chain cannot be followed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/** Outputs the current draft edit target original project, or nothing if no target is found */
public final class PersonalDraft_EditTarget_Original_Project extends ProjectTag
{
    protected final Project getProject(Scope scope)
    {
        try
        {
            return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getOriginal().getProject();
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re)
        {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        
        // Every caught failure ends here, so getProject can return null.
        return null;
    }
}
