package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the <i>data</i> url for the current thumbnail,
 * or nothing if the thumbnail does not exist.
 */
public final class Attachment_IconThumbnail_DataUrl extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // The thumbnail lookup takes the current journal request. A null thumbnail is logged
            // as missing, while a null data URL is skipped without a warning.
            write_if_not_null(out, scope.getCurrentAttachment().
                getIconThumbnail(scope.getCurrentJournalRequest()).
                getDataUrl());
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
} // Attachment_IconThumbnail_DataUrl
