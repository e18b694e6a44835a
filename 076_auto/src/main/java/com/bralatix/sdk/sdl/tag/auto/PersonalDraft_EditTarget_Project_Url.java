/*
 * Writes the URL of the current draft's edit target's project, built by getUrl from the scope's
 * current URL generator; a null draft, target or project is logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Prints the current draft edit target project url, or nothing if no target is found */
public final class PersonalDraft_EditTarget_Project_Url extends Tag
{
    /**
     * Only runtime exceptions are caught; an IOException from writing propagates.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            write_if_not_null(out, ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getProject().getUrl(scope.getCurrentUrlGenerator()));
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
