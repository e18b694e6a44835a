package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

// Get the title to be displayed in tooltips (and in assistive technology devices) when this image appears.  
public final class Attachment_iconthumbnail_html_image_Title extends Tag
{
    //constructor
    public Attachment_iconthumbnail_html_image_Title (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // Uses the non-empty writer, so an empty title writes nothing and an exception goes to the
        // default error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
        
        // The title belongs to the thumbnail for the current journal request.
        return scope.getCurrentAttachment().getIconThumbnail(scope.getCurrentJournalRequest()).getTitle();
    });
    }
}
