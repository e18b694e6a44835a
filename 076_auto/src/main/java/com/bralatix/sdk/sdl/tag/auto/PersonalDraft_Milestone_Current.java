/*
 * SDL boolean tag that is true when the current PersonalDraft's milestone reports isCurrent for
 * the scope's context; errors make it false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

final public class PersonalDraft_Milestone_Current extends BooleanTag
{
    @Override
    final public boolean isTrue(final Scope scope)
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // Both the draft and its milestone must be non-null; a null at either step throws
            // NullPointerException, handled below.
            return _this.getMilestone().isCurrent(scope.getContext());
        }
        catch (final NullPointerException exc)
        {
            logMissingObjectWarning(scope, exc);
        }
        catch (final RuntimeException exc)
        {
            // Must stay after the NullPointerException handler, because Java rejects a subclass
            // catch that follows its superclass catch as unreachable.
            logWarning(scope, exc, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
