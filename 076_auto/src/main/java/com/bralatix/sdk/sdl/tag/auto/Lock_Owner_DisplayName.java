/*
 * Writes the display name of the user who owns the lock stored in the scope as current.Lock.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// DisplayName on Owner on Lock(current)
public final class Lock_Owner_DisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            write_if_not_null(out, (((Lock) scope.getVariable("current.Lock", Lock.class)).getOwner()).getDisplayName());
        } catch (NullPointerException e) {
            // A missing lock or owner stops here with a missing-object warning and no output.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
