/*
 * Reports isContent for the goal of the current entry under the current journal request, and falls
 * back to false after either catch logs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class Entry_EntryGoal_Content
extends BooleanTag
{
    public final
    boolean isTrue(Scope scope)
    {
        try {
            return scope.getCurrentEntry()
                .getEntryGoal(scope.getCurrentJournalRequest()).isContent();
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
