package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the contentId of the 12-size icon of the current context's
 * attachment, or nothing if the icon does not exist.
 */
public final class Attachment_Icon12_ContentId extends Tag
{
    public Attachment_Icon12_ContentId(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // When getIcon12() yields null, the call on it throws and is logged below, so nothing
            // is written.
            write_if_not_null(out,
                scope.getCurrentAttachment().getIcon12().getContentId());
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
} // Attachment_Icon12_ContentId
