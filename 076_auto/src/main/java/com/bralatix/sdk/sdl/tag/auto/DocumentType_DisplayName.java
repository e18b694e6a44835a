package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag DisplayName.
 *
 */

public final class DocumentType_DisplayName extends com.bralatix.sdk.sdl.Tag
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
            // The display name is passed unconverted. Only a missing DocumentType, not a null
            // name, reaches the NullPointerException handler from this call.
            write_if_not_null(output, (((com.bralatix.sdk.search.DocumentType)scope.getVariable("current.DocumentType", com.bralatix.sdk.search.DocumentType.class)).getDisplayName()));
        }
        catch (NullPointerException ex) {
            // This catch must stay above the RuntimeException catch, since NullPointerException is
            // its subclass.
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
