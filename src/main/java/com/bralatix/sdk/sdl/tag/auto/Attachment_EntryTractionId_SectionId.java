package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/***
 * Outputs the value of the sectionId attribute of the tractionId element of 
 * the entry containing the attachment at the current scope.  Returns blank on
 * error, or if the element or attribute is missing.
 */
public final class Attachment_EntryTractionId_SectionId extends Tag
{
    public Attachment_EntryTractionId_SectionId(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // Unlike the URL and status tags, this needs nothing from the scope but the current
            // attachment.
            write_if_not_null(out, scope.getCurrentAttachment().
                getEntryTractionId().
                getSectionId());
        } // try
        catch (NullPointerException ex)
        {
            // A missing attachment or tractionId element lands here; nothing is written, and
            // evaluation continues.
            logMissingObjectWarning(scope, ex);
        } // catch
        catch (RuntimeException ex)
        {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        } // catch
	} // eval
} // Attachment_EntryTractionId_SectionId
