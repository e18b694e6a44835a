package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag id.
 *
 */

public final class Entry_Author_Id extends com.bralatix.sdk.sdl.Tag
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
            // String.valueOf never returns null, so the id is written whenever the entry and
            // author exist.
            write_if_not_null(output, (String.valueOf(scope.getCurrentEntry().getAuthor().getId())));
        }
        catch (NullPointerException ex) {
            // A missing entry or author is logged as a missing object, and nothing is written.
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
