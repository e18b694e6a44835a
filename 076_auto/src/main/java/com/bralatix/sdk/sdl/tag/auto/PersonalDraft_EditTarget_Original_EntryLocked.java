/*
 * Tests whether the original behind the current draft's edit target has its entry locked, asking
 * isEntryLocked with the scope's context; the test is false whenever the lookup chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Outputs true if the current draft edit target original entry is locked */
public final class PersonalDraft_EditTarget_Original_EntryLocked extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getOriginal().isEntryLocked(scope.getContext());
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re)
        {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        
        // Reached only when one of the handlers has run.
        return false;
    }
}
