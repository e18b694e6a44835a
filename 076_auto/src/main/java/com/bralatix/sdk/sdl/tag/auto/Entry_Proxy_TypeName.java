/*
 * Writes the type name of the current entry's proxy, and logs a warning instead of throwing when
 * the entry or the proxy is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Auto-generated class. */
public final class Entry_Proxy_TypeName extends Tag
{
    public final void eval(Scope scope, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer,scope.getCurrentEntry().getProxy().getTypeName());
        }
        catch (NullPointerException e)
        {
            // A null entry or proxy raises a NullPointerException, which is logged here rather
            // than rethrown.
            this.logMissingObjectWarning(scope,e);
        }
        catch (RuntimeException e)
        {
            this.logWarning(scope,e,"Unexpected SDL tag evaluation error");
        }
    }
}
