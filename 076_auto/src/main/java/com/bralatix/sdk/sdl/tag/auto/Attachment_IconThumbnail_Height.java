package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the display height for the current context's
 * associated thumbnail, or nothing if it doesn't exist.
 */
public final class Attachment_IconThumbnail_Height extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // The thumbnail is dereferenced before String.valueOf runs, so a missing thumbnail
            // writes nothing rather than "null". The lookup takes the current journal request.
            write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().
                getIconThumbnail(scope.getCurrentJournalRequest()).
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
} // Attachment_IconThumbnail_Height
