package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag Handle.
 *
 */

public final class Entry_Author_Handle extends com.bralatix.sdk.sdl.Tag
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
            // A null entry or author throws NullPointerException. The handle is written without
            // conversion.
            write_if_not_null(output, (scope.getCurrentEntry().getAuthor().getHandle()));
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            // Other runtime failures are logged, and eval returns normally so evaluation
            // continues.
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
