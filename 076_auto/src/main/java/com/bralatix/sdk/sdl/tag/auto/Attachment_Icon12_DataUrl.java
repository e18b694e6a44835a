package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the <i>data</i> url for the current icon, or nothing if the
 * icon does not exist.
 */
public final class Attachment_Icon12_DataUrl extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // A null icon throws here and is caught below; a null data URL is simply not written.
            write_if_not_null(out,
                scope.getCurrentAttachment().getIcon12().getDataUrl());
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
} // Attachment_Icon12_DataUrl
