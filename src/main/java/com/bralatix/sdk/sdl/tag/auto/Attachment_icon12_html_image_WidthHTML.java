package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

// Get an HTML expression for the width of the image referenced by this icon.  
public final class Attachment_icon12_html_image_WidthHTML extends Tag
{
    //constructor
    public Attachment_icon12_html_image_WidthHTML (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // Uses the non-empty writer, so an empty HTML expression writes nothing and an exception
        // goes to the default error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
        
        return scope.getCurrentAttachment().getIcon12().getWidthHTML();
    });
    }
}
