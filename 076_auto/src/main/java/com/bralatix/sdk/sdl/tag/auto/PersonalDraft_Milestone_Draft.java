/*
 * SDL boolean tag that is true when the current PersonalDraft's milestone reports isDraft for the
 * scope's context, and false after any logged failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

final public class PersonalDraft_Milestone_Draft extends BooleanTag
{
    @Override
    final public boolean isTrue(final Scope scope)
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // The milestone is read fresh on each evaluation, so the result follows the draft held
            // in the scope at that moment.
            return _this.getMilestone().isDraft(scope.getContext());
        }
        catch (final NullPointerException exc)
        {
            logMissingObjectWarning(scope, exc);
        }
        catch (final RuntimeException exc)
        {
            logWarning(scope, exc, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
