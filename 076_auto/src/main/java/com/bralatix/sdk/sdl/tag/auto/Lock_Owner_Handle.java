/*
 * Writes the handle of the user who owns the lock stored in the scope as current.Lock.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Handle on Owner on Lock(current)
public final class Lock_Owner_Handle extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            write_if_not_null(out, (((Lock) scope.getVariable("current.Lock", Lock.class)).getOwner()).getHandle());
        } catch (NullPointerException e) {
            // Nothing is written when the lock or its owner is absent; only a warning is logged.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
