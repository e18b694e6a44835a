/*
 * SDL boolean tag that is true when the current PersonalDraft's milestone reports isEntryUnlocked
 * in the scope's context, and false after any logged failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

final public class PersonalDraft_Milestone_EntryUnlocked extends BooleanTag
{
    @Override
    final public boolean isTrue(final Scope scope)
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            return _this.getMilestone().isEntryUnlocked(scope.getContext());
        }
        catch (final NullPointerException exc)
        {
            // A missing draft or milestone is logged as a missing object, not as an unexpected
            // error, and evaluation still ends in false.
            logMissingObjectWarning(scope, exc);
        }
        catch (final RuntimeException exc)
        {
            logWarning(scope, exc, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
