package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the 12-size icon display height for the current context's
 * attachment, or nothing if the icon does not exist.
 */
public final class Attachment_Icon12_Height extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // getIcon12() is dereferenced before String.valueOf runs, so a null icon writes
            // nothing instead of the text "null".
            write_if_not_null(out,
                String.valueOf(scope.getCurrentAttachment().
                    getIcon12().
                    getHeight()));
        } // try
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(scope, ex);
        } // catch
        catch (RuntimeException ex)
        {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        } // catch
	} // eval
} // Attachment_Icon12_Height
