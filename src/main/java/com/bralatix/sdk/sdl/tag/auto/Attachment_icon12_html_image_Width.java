/*
 * Writes the width of the current attachment's icon12 image as text through
 * writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

// Get the width of the image referenced by this icon.  
public final class Attachment_icon12_html_image_Width extends Tag
{
    //constructor
    public Attachment_icon12_html_image_Width (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
        
        // String.valueOf turns the width into the text the lambda returns, so an int width of 12
        // is written as "12".
        return String.valueOf(scope.getCurrentAttachment().getIcon12().getWidth());
    });
    }
}
