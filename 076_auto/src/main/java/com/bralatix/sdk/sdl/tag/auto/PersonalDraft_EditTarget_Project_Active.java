/*
 * Tests whether the project of the current draft's edit target is active; isActive takes no scope
 * context, and a null draft, target or project gives false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Outputs true if the current draft edit target project is active */
public final class PersonalDraft_EditTarget_Project_Active extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getProject().isActive();
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re)
        {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        
        // Reached only after a handler ran; the try block returns otherwise.
        return false;
    }
}
