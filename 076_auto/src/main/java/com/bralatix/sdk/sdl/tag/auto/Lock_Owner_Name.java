/*
 * Writes the name of the user who owns the lock stored in the scope as current.Lock.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Name on Owner on Lock(current)
public final class Lock_Owner_Name extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            write_if_not_null(out, (((Lock) scope.getVariable("current.Lock", Lock.class)).getOwner()).getName());
        } catch (NullPointerException e) {
            // A null lock or owner is logged as a missing object, and eval returns without
            // writing.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
