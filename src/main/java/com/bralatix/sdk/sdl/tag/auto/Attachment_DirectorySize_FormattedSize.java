package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      FormattedSize (
 *          This (String) value provides the total size in bytes of all files in this
 *          directory or directory tree formatted as a string.
 *          Property of Attachment.DirectorySize )
 *
 */
public final class Attachment_DirectorySize_FormattedSize extends Tag
{
    public Attachment_DirectorySize_FormattedSize(Configuration configuration) {
        super(configuration);
    }

    /**
     * Writes the formatted total size string from DirectorySize. Errors are logged and produce no
     * output, while writer IOExceptions still propagate.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDirectorySize().getFormattedSize());
        }
        catch (NullPointerException ex)
        {
            // Catches a null anywhere in the two-step chain. It must precede the RuntimeException
            // catch.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
