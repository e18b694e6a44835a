/*
 * Writes the fqid of the original reached from the current draft's edit target, converted by
 * String.valueOf; if the chain breaks, the failure is logged and no text is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Prints the current draft edit target original fqid, or nothing if no target is found */
public final class PersonalDraft_EditTarget_Original_Fqid extends Tag
{
    /**
     * An IOException from the write is not caught and reaches the caller.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            write_if_not_null(out, String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getOriginal().getFqid()));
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
