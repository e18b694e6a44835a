/*
 * SDL text tag that writes the DOM id of the latest milestone, resolved from the current
 * PersonalDraft's milestone in the scope's context, and logs a warning when evaluation fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

final public class PersonalDraft_Milestone_Latest_DomId extends Tag
{
    @Override
    final public void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // Three links must be non-null: the draft, its milestone and the latest milestone;
            // getDomId's value then goes to write_if_not_null unchanged.
            write_if_not_null(out, _this.getMilestone().getLatest(scope.getContext()).getDomId());
        }
        catch (final NullPointerException exc)
        {
            logMissingObjectWarning(scope, exc);
        }
        catch (final RuntimeException exc)
        {
            logWarning(scope, exc, "Unexpected SDL tag evaluation error");
        }
    }
}
