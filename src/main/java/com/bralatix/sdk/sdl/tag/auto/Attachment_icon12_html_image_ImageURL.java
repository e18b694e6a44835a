package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

// Get a URL that can be used client-side to fetch the image referenced by this Icon.  
public final class Attachment_icon12_html_image_ImageURL extends Tag
{
    //constructor
    public Attachment_icon12_html_image_ImageURL (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // An empty URL writes nothing, and an exception from the icon or the generator goes to the
        // default error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
        
        // The URL depends on the scope's current URL generator, so the same icon can yield
        // different URLs in different scopes.
        return scope.getCurrentAttachment().getIcon12().getImageURL(scope.getCurrentUrlGenerator());
    });
    }
}
