package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

// Get the alternative text to be displayed for assistive technology devices when this image appears.  
public final class Attachment_iconthumbnail_html_image_AltText extends Tag
{
    //constructor
    public Attachment_iconthumbnail_html_image_AltText (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // Uses the non-empty writer, so an empty alt text writes nothing and a failure getting the
        // thumbnail goes to the default error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
        
        // Uses the thumbnail for the current journal request and not the regular icon.
        return scope.getCurrentAttachment().getIconThumbnail(scope.getCurrentJournalRequest()).getAltText();
    });
    }
}
