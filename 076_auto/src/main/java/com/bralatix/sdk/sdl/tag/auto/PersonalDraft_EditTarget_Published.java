/*
 * Tests whether the current draft's edit target itself is published, calling isPublished with the
 * scope's context; a null draft or target, or other runtime error, gives false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Outputs true if the current draft edit target is published */
public final class PersonalDraft_EditTarget_Published extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().isPublished(scope.getContext());
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re)
        {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        
        // Reached only after a handler, since the try block returns.
        return false;
    }
}
