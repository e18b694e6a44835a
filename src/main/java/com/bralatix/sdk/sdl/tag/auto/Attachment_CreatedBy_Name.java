/*
 * Writes the name of the user who created the current attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:createdBy:name/&gt;
 */
public final class Attachment_CreatedBy_Name extends Tag
{
    public Attachment_CreatedBy_Name(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // The lambda defers all three getter calls to the helper, which receives only the supplier
        // and never the attachment itself.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getCreatedBy().getName());
    }
}
