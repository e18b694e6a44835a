/*
 * SDL text tag that resolves the latest milestone from the current PersonalDraft's milestone in
 * the scope's context and writes it as text; failures are logged and write nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

final public class PersonalDraft_Milestone_Latest extends Tag
{
    @Override
    final public void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // String.valueOf makes a null latest milestone print as "null", whereas the
            // Latest_Current tag dereferences that result and would throw and return false.
            write_if_not_null(out, String.valueOf(_this.getMilestone().getLatest(scope.getContext())));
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
