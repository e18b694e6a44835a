package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag displayName.
 *
 */

public final class Entry_Author_DisplayName extends com.bralatix.sdk.sdl.Tag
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
            // A null entry or author throws before output. The display name itself goes through
            // unconverted.
            write_if_not_null(output, (scope.getCurrentEntry().getAuthor().getDisplayName()));
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            // IOException is checked and still reaches the caller. Only runtime failures are
            // swallowed.
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
