/*
 * SDL text tag that writes the name of the latest milestone, resolved from the current
 * PersonalDraft in the scope's context, and logs a warning when evaluation fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

final public class PersonalDraft_Milestone_Latest_Name extends Tag
{
    @Override
    final public void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // getName's value goes to write_if_not_null without String.valueOf, so its own return
            // value decides whether anything is written.
            write_if_not_null(out, _this.getMilestone().getLatest(scope.getContext()).getName());
        }
        catch (final NullPointerException exc)
        {
            // Reached when the draft, its milestone or the latest milestone is null.
            logMissingObjectWarning(scope, exc);
        }
        catch (final RuntimeException exc)
        {
            logWarning(scope, exc, "Unexpected SDL tag evaluation error");
        }
    }
}
