/*
 * Writes the display name of the current attachment's document type.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:documentType:displayName/&gt;
 */
public final class Attachment_DocumentType_DisplayName extends Tag
{
    public Attachment_DocumentType_DisplayName(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // Three calls run in order inside the lambda: the current attachment, then its document
        // type, then the display name, all within the helper's call.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getDocumentType().getDisplayName());
    }
}
