package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the contentId of the current context's thumbnail,
 * or nothing if the thumbnail does not exist.
 */
public final class Attachment_IconThumbnail_ContentId extends Tag
{
    public Attachment_IconThumbnail_ContentId(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // The thumbnail lookup depends on the scope's current journal request. A null
            // thumbnail throws on getContentId and is logged below, writing nothing.
            write_if_not_null(out, scope.getCurrentAttachment().
                getIconThumbnail(scope.getCurrentJournalRequest()).
                getContentId());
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
} // Attachment_IconThumbnail_ContentId
