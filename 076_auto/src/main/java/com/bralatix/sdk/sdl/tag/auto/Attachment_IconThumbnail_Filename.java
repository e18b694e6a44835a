/*
 * Writes the filename of the current attachment's thumbnail, looked up with the scope's current
 * journal request; absent objects and runtime failures are logged, not thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the full filename of the current context's
 * associated thumbnail.
 */
public final class Attachment_IconThumbnail_Filename extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // If getIconThumbnail returns null, the getFilename call throws and the
            // NullPointerException catch below handles it.
            write_if_not_null(out, scope.getCurrentAttachment().
                getIconThumbnail(scope.getCurrentJournalRequest()).
                getFilename());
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
} // Attachment_IconThumbnail_Filename
