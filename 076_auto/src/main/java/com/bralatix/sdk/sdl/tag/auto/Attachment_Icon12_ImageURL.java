package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the image url for the current icon, or nothing if the
 * icon does not exist.
 */
public final class Attachment_Icon12_ImageURL extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // The image URL is built with the scope's current URL generator. A null icon still
            // throws, is logged below, and writes nothing.
            write_if_not_null(out,
                scope.getCurrentAttachment().
                    getIcon12().
                    getImageURL(scope.getCurrentUrlGenerator()));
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
} // Attachment_Icon12_ImageURL
