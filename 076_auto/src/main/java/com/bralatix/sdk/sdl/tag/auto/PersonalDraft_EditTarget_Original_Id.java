/*
 * Writes the id of the original reached through the current draft's edit target, as text from
 * String.valueOf; a null draft, target or original is logged as a missing object and nothing is
 * printed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Prints the current draft edit target original id, or nothing if no target is found */
public final class PersonalDraft_EditTarget_Original_Id extends Tag
{
    /**
     * Only RuntimeExceptions are caught; an IOException from the write propagates.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            write_if_not_null(out, String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getOriginal().getId()));
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re)
        {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
