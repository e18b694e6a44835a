package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      FormattedByteSize (
 *          This (String) value provides the total size in bytes of all files in this
 *          directory or directory tree formatted as a string value.
 *          Property of Attachment.DirectorySize )
 *
 */
public final class Attachment_DirectorySize_FormattedByteSize extends Tag
{
    public Attachment_DirectorySize_FormattedByteSize(Configuration configuration) {
        super(configuration);
    }

    /**
     * Writes the preformatted total byte size. Unlike ByteSize, the string comes straight from
     * DirectorySize, so it may be null.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDirectorySize().getFormattedByteSize());
        }
        catch (NullPointerException ex)
        {
            // Either the attachment or its DirectorySize missing leads here. This catch must
            // precede the RuntimeException one.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
