/*
 * SDL boolean tag that is true when the current PersonalDraft's milestone reports isHistoric for
 * the scope's context; errors are logged and give false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

final public class PersonalDraft_Milestone_Historic extends BooleanTag
{
    @Override
    final public boolean isTrue(final Scope scope)
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            return _this.getMilestone().isHistoric(scope.getContext());
        }
        catch (final NullPointerException exc)
        {
            logMissingObjectWarning(scope, exc);
        }
        catch (final RuntimeException exc)
        {
            logWarning(scope, exc, "Unexpected SDL tag evaluation error");
        }
        // Shared fallback for both catch blocks, so a template sees false whether the cause was a
        // missing object or another runtime error.
        return false;
    }
}
