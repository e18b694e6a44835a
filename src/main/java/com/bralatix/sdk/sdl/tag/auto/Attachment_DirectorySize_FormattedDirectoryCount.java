package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      FormattedDirectoryCount (
 *          This (String) value provides the total number of directories in this directory
 *          tree formatted as a string value.
 *          Property of Attachment.DirectorySize )
 *
 */
public final class Attachment_DirectorySize_FormattedDirectoryCount extends Tag
{
    public Attachment_DirectorySize_FormattedDirectoryCount(Configuration configuration) {
        super(configuration);
    }

    /**
     * Writes the directory count already formatted as a string by DirectorySize. The value is not
     * converted here, so its null is passed through.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDirectorySize().getFormattedDirectoryCount());
        }
        catch (NullPointerException ex)
        {
            // Covers a missing attachment or DirectorySize, and must stay ahead of the broader
            // catch.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
