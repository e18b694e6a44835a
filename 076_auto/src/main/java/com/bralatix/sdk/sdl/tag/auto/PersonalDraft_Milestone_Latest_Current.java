/*
 * SDL boolean tag that asks the current PersonalDraft's milestone for its latest version in the
 * scope's context, then tests whether that version is current.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

final public class PersonalDraft_Milestone_Latest_Current extends BooleanTag
{
    @Override
    final public boolean isTrue(final Scope scope)
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // scope.getContext() is passed twice, once to resolve the latest milestone and once to
            // test it; a null latest throws NullPointerException, which is caught below.
            return _this.getMilestone().getLatest(scope.getContext()).isCurrent(scope.getContext());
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
