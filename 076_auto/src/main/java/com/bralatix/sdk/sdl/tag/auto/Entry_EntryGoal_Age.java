/*
 * Writes the age of the current entry's goal, which is resolved with the current journal request
 * and computed by getAge against scope.getContext().
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_EntryGoal_Age
extends Tag
{
    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            write_if_not_null(
                out, String.valueOf(
                scope.getCurrentEntry()
                .getEntryGoal(scope.getCurrentJournalRequest())
                .getAge(scope.getContext())));
        } catch (NullPointerException x) {
            // A null returned by getEntryGoal, for instance, is reported here rather than thrown
            // to the caller.
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
