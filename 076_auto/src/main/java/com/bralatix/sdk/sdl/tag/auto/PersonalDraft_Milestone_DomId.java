/*
 * SDL text tag that writes the DOM id of the current PersonalDraft's milestone, passing getDomId()
 * straight to write_if_not_null, and logs a warning when evaluation fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

final public class PersonalDraft_Milestone_DomId extends Tag
{
    @Override
    final public void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            write_if_not_null(out, _this.getMilestone().getDomId());
        }
        catch (final NullPointerException exc)
        {
            logMissingObjectWarning(scope, exc);
        }
        catch (final RuntimeException exc)
        {
            // Other runtime failures are logged with a fixed message; an IOException is caught by
            // neither handler and leaves eval to the caller.
            logWarning(scope, exc, "Unexpected SDL tag evaluation error");
        }
    }
}
