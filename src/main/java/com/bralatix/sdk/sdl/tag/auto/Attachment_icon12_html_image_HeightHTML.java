package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

// Get an HTML expression for the height of the image referenced by this icon.  
public final class Attachment_icon12_html_image_HeightHTML extends Tag
{
    //constructor
    public Attachment_icon12_html_image_HeightHTML (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // Goes through the shared non-empty writer, so an empty HTML expression writes nothing and
        // a failure is handled by the default error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
        
        return scope.getCurrentAttachment().getIcon12().getHeightHTML();
    });
    }
}
