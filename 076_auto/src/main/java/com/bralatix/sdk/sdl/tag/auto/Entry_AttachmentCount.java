package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag attachmentCount.
 *
 */

public final class Entry_AttachmentCount extends com.bralatix.sdk.sdl.Tag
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
            // String.valueOf always yields a string, so output is skipped only when the entry is
            // missing.
            write_if_not_null(output, (String.valueOf(scope.getCurrentEntry().getAttachmentCount())));
        }
        catch (NullPointerException ex) {
            // This catch must stay before the RuntimeException one, because NullPointerException
            // is its subclass.
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
