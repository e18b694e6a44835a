/*
 * SDL text tag that fetches the PersonalDraft under current.PersonalDraft and writes its getID()
 * value to the output; on failure a warning is logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

final public class PersonalDraft_ID extends Tag
{
    @Override
    final public void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        try
        {
            final PersonalDraft _this = (PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class);
            // getID() goes to write_if_not_null with no String.valueOf wrapping, so its own return
            // value decides whether anything is written.
            write_if_not_null(out, _this.getID());
        }
        catch (final NullPointerException exc)
        {
            // Reached when the draft lookup yields null, because dereferencing _this then throws.
            logMissingObjectWarning(scope, exc);
        }
        catch (final RuntimeException exc)
        {
            logWarning(scope, exc, "Unexpected SDL tag evaluation error");
        }
    }
}
