/*
 * Hands the current journal request's target user to getUser's caller, or null after logging when
 * the request is missing or the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/** {@code [?current-journal-request/<b>target-user</b>]} */
public final class CJournalRequest_TargetUser extends UserTag
{
    @Override
    protected final User getUser (Scope scope)
    {
        try {
            // A request whose target user is null returns null with no warning, unlike a missing
            // request.
            return scope.getCurrentJournalRequest().getTargetUser();
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return null;
    }
}
