/*
 * Writes the id of the user who owns the current.Lock lock, turned into text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Id on Owner on Lock(current)
public final class Lock_Owner_Id extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            // String.valueOf converts the id to text before writing; the lock and its owner must
            // both be present.
            write_if_not_null(out, String.valueOf((((Lock) scope.getVariable("current.Lock", Lock.class)).getOwner()).getId()));
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
