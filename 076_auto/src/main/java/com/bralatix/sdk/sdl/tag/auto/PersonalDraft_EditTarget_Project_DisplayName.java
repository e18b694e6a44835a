/*
 * Writes the display name of the current draft's edit target's project; a null draft, target or
 * project is logged as missing and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Prints the current draft edit target project display name, or nothing if no target is found */
public final class PersonalDraft_EditTarget_Project_DisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // The display name is passed without String.valueOf, so a null name reaches
            // write_if_not_null as null.
            write_if_not_null(out, ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getProject().getDisplayName());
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
