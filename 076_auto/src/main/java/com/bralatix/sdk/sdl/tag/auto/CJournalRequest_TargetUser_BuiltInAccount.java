/*
 * Reports whether the target user of the current journal request is a built-in account, returning
 * false after logging if the request or user is missing or the call throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** {@code [?current-journal-request/target-user/<b>builtin-account</b>]} */
public final class CJournalRequest_TargetUser_BuiltInAccount extends BooleanTag
{
    @Override
    public final boolean isTrue (Scope scope)
    {
        try {
            return scope.getCurrentJournalRequest().getTargetUser().isBuiltInAccount();
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
