/*
 * SDL boolean tag that is true when the latest milestone of the current PersonalDraft, resolved in
 * the scope's context, reports isEntryLocked; failures return false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

final public class PersonalDraft_Milestone_Latest_EntryLocked extends BooleanTag
{
    @Override
    final public boolean isTrue(final Scope scope)
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // The lock check is made on the latest milestone with the same context used to resolve
            // it.
            return _this.getMilestone().getLatest(scope.getContext()).isEntryLocked(scope.getContext());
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
