/*
 * Tests whether the original behind the current draft's edit target is hidden, calling isHidden
 * with the scope's context; a failed lookup is logged and the answer is false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Outputs true if the current draft edit target original is hidden */
public final class PersonalDraft_EditTarget_Original_Hidden extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getOriginal().isHidden(scope.getContext());
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re)
        {
            // A ClassCastException from the PersonalDraft cast is a RuntimeException and is
            // handled here.
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        
        return false;
    }
}
