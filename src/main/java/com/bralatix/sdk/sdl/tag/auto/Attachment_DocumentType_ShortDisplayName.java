/*
 * Writes the short display name of the current attachment's document type.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:documentType:shortDisplayName/&gt;
 */
public final class Attachment_DocumentType_ShortDisplayName extends Tag
{
    public Attachment_DocumentType_ShortDisplayName(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // The document type and its short display name are read only when the helper invokes the
        // lambda, so an exception from either step is thrown during that call.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getDocumentType().getShortDisplayName());
    }
}
