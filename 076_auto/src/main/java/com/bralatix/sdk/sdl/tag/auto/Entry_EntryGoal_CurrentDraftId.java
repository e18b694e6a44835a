/*
 * Writes the current draft id of the current entry's goal as text, with the goal resolved through
 * the scope's current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryGoal_CurrentDraftId
extends Tag
{
    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            // String.valueOf means the id reaches write_if_not_null as text, so an id of 42 is
            // written as "42".
            write_if_not_null(
                out, String.valueOf(
                scope.getCurrentEntry()
                .getEntryGoal(scope.getCurrentJournalRequest())
                .getCurrentDraftId()));
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
