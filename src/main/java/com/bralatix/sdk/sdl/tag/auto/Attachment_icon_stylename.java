/*
 * Writes the icon style name of the current attachment through
 * writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

// Get the icon style name of this attachment. 
public final class Attachment_icon_stylename extends Tag
{
    //constructor
    public Attachment_icon_stylename (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
        
        // The style name is read straight from the attachment, with no Icon object or journal
        // request involved, unlike the image tags.
        return scope.getCurrentAttachment().getIconStyleName();
    });
    }
}
