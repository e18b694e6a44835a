/*
 * Answers whether the current entry's goal for the current journal request has comments, using
 * hasComments; a caught exception yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class Entry_EntryGoal_Comments
extends BooleanTag
{
    public final
    boolean isTrue(Scope scope)
    {
        try {
            return scope.getCurrentEntry()
                .getEntryGoal(scope.getCurrentJournalRequest()).hasComments();
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
