/*
 * Writes the active thread size of the current entry's goal. The goal is looked up by passing the
 * scope's current journal request to getEntryGoal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryGoal_ActiveThreadSize
extends Tag
{
    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            // String.valueOf turns the size into text, so a size of 3 is written as "3".
            write_if_not_null(
                out, String.valueOf(
                scope.getCurrentEntry()
                .getEntryGoal(scope.getCurrentJournalRequest())
                .getActiveThreadSize()));
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
