package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag activeThreadSize.
 *
 */

public final class Entry_ActiveThreadSize extends com.bralatix.sdk.sdl.Tag
{

    /* *** PUBLIC METHODS ****************************************************** */

    /**
     * Master evaluate method for this tag.
     *
     * @param   scope               The current evaluation context.
     * @param   output              Target output writer.
     *
     * @exception                   IOException
     */
    public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter output) throws java.io.IOException
    {
        try {
            // This reads the scope's current entry rather than a named variable. A null entry
            // throws and is handled below.
            write_if_not_null(output, (String.valueOf(scope.getCurrentEntry().getActiveThreadSize())));
        }
        catch (NullPointerException ex) {
            // String.valueOf never returns null, so this handler is the only path that writes
            // nothing.
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
