package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/***
 * Outputs the URL of the project for which the attachment at the current
 * scope's entry was published.  The entry in question is the entry that owns
 * the attachment.  If the attachment does not have any owning entry, or the
 * entry was not published, produces blank output with a warning.
 */
public final class Attachment_EntryTractionId_Project_Url extends Tag
{
    public Attachment_EntryTractionId_Project_Url(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // An attachment without an owning entry, or an entry without a project, throws here
            // and is caught below, so nothing is written.
            write_if_not_null(out, scope.getCurrentAttachment().
                getEntryTractionId().
                getProject().
                getUrl(scope.getCurrentUrlGenerator()));
        } // try
        catch (NullPointerException ex)
        {
            // This also catches a NullPointerException raised inside getUrl itself, and reports it
            // the same way.
            logMissingObjectWarning(scope, ex);
        } // catch
        catch (RuntimeException ex)
        {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        } // catch
	} // eval
} // Attachment_EntryTractionId_Project_Url
