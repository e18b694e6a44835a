package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag Name.
 *
 */

public final class DocumentType_Name extends com.bralatix.sdk.sdl.Tag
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
            // A missing "current.DocumentType" throws here before anything is written.
            write_if_not_null(output, (((com.bralatix.sdk.search.DocumentType)scope.getVariable("current.DocumentType", com.bralatix.sdk.search.DocumentType.class)).getName()));
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            // Any other runtime failure is logged and swallowed. IOException is checked and passes
            // through to the caller.
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
