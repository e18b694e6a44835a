/*
 * Writes the description of the user who owns the lock stored in the scope as current.Lock.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Description on Owner on Lock(current)
public final class Lock_Owner_Description extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            // Two links can be null here, the lock and its owner; both cases throw
            // NullPointerException and are logged below.
            write_if_not_null(out, (((Lock) scope.getVariable("current.Lock", Lock.class)).getOwner()).getDescription());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
