package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      ByteSize (
 *          This value provides the total size in bytes of all files in this
 *          directory or directory tree.
 *          Property of Attachment.DirectorySize )
 *
 */
public final class Attachment_DirectorySize_ByteSize extends Tag
{
    public Attachment_DirectorySize_ByteSize(Configuration configuration) {
        super(configuration);
    }

    /**
     * Writes the total byte size of the directory tree as text.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            // String.valueOf never returns null, so a zero size still prints as "0". A missing
            // DirectorySize throws and is caught below.
            write_if_not_null(writer, String.valueOf(context.getCurrentAttachment().getDirectorySize().getByteSize()));
        }
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            // Other failures are logged and nothing is written.
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
