/*
 * Writes the status of the original behind the current draft's edit target, calling getStatus with
 * the scope's context and converting the result with String.valueOf; a broken chain is logged and
 * prints nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Prints the current draft edit target original status, or nothing if no target is found */
public final class PersonalDraft_EditTarget_Original_Status extends Tag
{
    /**
     * Write failures surface as IOException, which is not caught here.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            write_if_not_null(out, String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getOriginal().getStatus(scope.getContext())));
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
