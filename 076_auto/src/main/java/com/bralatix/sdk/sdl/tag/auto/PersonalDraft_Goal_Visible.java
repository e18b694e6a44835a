/*
 * SDL boolean tag that fetches the PersonalDraft stored in the scope under current.PersonalDraft
 * and asks whether its goal is visible in the scope's context; any failure is logged and reported
 * as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

final public class PersonalDraft_Goal_Visible extends BooleanTag
{
    @Override
    final public boolean isTrue(final Scope scope)
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            return _this.getGoal().isVisible(scope.getContext());
        }
        catch (final NullPointerException exc)
        {
            // A null draft or null goal ends here: the warning is logged and control falls through
            // to the false result below.
            logMissingObjectWarning(scope, exc);
        }
        catch (final RuntimeException exc)
        {
            logWarning(scope, exc, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
