package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      SizeSummary (
 *          This (String) value provides the total size in bytes of all files and the number
 *          of files found in this directory tree formatted as a string.
 *          Property of Attachment.DirectorySize )
 *
 */
public final class Attachment_DirectorySize_SizeSummary extends Tag
{
    public Attachment_DirectorySize_SizeSummary(Configuration configuration) {
        super(configuration);
    }

    /**
     * Writes the combined size and file count string from DirectorySize. A lookup failure is
     * logged and nothing is written.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDirectorySize().getSizeSummary());
        }
        catch (NullPointerException ex)
        {
            // Reached when either the attachment or its DirectorySize is missing. This catch must
            // stay before the general one.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
