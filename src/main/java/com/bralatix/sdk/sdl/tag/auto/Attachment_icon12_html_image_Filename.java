/*
 * Writes the filename of the current attachment's icon12 image through the Tag helper
 * writeNonEmptyWithDefaultErrorHandling, which runs the lambda below.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

// Get the filename of the image referenced by this icon.  
public final class Attachment_icon12_html_image_Filename extends Tag
{
    //constructor
    public Attachment_icon12_html_image_Filename (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
        
        // The whole lookup chain sits inside the lambda, so a failure in getCurrentAttachment,
        // getIcon12 or getFilename arises while the helper is running it.
        return scope.getCurrentAttachment().getIcon12().getFilename();
    });
    }
}
