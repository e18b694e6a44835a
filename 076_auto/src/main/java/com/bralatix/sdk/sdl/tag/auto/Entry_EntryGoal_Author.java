/*
 * Supplies the author of the current entry's goal, found with the current journal request, as the
 * User that the UserTag base works with.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final
class Entry_EntryGoal_Author
extends UserTag
{
    protected final
    User getUser(Scope scope)
    {
        try {
            return scope.getCurrentEntry()
                .getEntryGoal(scope.getCurrentJournalRequest())
                .getAuthor();
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
        // Null is the result only after a caught exception has been logged.
        return null;
    }
}
