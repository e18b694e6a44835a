/*
 * SDL boolean tag that is true when the latest milestone of the current PersonalDraft, resolved in
 * the scope's context, reports isEntryUnlocked; errors give false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

final public class PersonalDraft_Milestone_Latest_EntryUnlocked extends BooleanTag
{
    @Override
    final public boolean isTrue(final Scope scope)
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            return _this.getMilestone().getLatest(scope.getContext()).isEntryUnlocked(scope.getContext());
        }
        catch (final NullPointerException exc)
        {
            // A missing draft, milestone or latest milestone lands here and is logged as a missing
            // object before the false result.
            logMissingObjectWarning(scope, exc);
        }
        catch (final RuntimeException exc)
        {
            logWarning(scope, exc, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
