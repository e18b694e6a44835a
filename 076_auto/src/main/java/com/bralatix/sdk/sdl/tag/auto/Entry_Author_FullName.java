package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag fullName.
 *
 */

public final class Entry_Author_FullName extends com.bralatix.sdk.sdl.Tag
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
            // Both the entry and the author are dereferenced, so either being null ends in the
            // handler below.
            write_if_not_null(output, (scope.getCurrentEntry().getAuthor().getFullName()));
        }
        catch (NullPointerException ex) {
            // This catch must precede the RuntimeException catch, since NullPointerException is
            // its subclass.
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
