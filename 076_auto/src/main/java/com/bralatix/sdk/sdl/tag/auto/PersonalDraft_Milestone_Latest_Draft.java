/*
 * SDL boolean tag that resolves the latest milestone from the current PersonalDraft in the scope's
 * context and returns whether it reports isDraft; failures give false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

final public class PersonalDraft_Milestone_Latest_Draft extends BooleanTag
{
    @Override
    final public boolean isTrue(final Scope scope)
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // The draft flag is read from the latest milestone, not from the draft's own
            // milestone, so the two can differ.
            return _this.getMilestone().getLatest(scope.getContext()).isDraft(scope.getContext());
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
