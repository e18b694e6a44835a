/*
 * Writes the preferred email of the user who owns the current.Lock lock, read with the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// PreferredEmail on Owner on Lock(current)
public final class Lock_Owner_PreferredEmail extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            // Of all the owner lookups in this set, only this one passes the scope's context; an
            // IOException from writing is not caught here.
            write_if_not_null(out, (((Lock) scope.getVariable("current.Lock", Lock.class)).getOwner()).getPreferredEmail(scope.getContext()));
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
