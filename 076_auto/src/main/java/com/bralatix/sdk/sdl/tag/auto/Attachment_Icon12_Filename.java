/*
 * Writes the filename of the current attachment's 12-size icon, logging a warning instead of
 * failing when the attachment or icon is absent.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the filename of the current attachment's 12-size icon.
 */
public final class Attachment_Icon12_Filename extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // The argument is fully evaluated before the write call, so a throw anywhere in the
            // chain writes nothing.
            write_if_not_null(out,
                scope.getCurrentAttachment().getIcon12().getFilename());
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
} // Attachment_Icon12_Filename
