package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag Name.
 *
 */

public final class Entry_Author_Name extends com.bralatix.sdk.sdl.Tag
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
            // The entry and the author must both be present. A null name is passed on as is.
            write_if_not_null(output, (scope.getCurrentEntry().getAuthor().getName()));
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            // IOException from the writer is not a RuntimeException and propagates to the caller.
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
