package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

// Get a URL that can be used client-side to fetch the image referenced by this Icon.  
public final class Attachment_iconthumbnail_html_image_ImageURL extends Tag
{
    //constructor
    public Attachment_iconthumbnail_html_image_ImageURL (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // An empty URL writes nothing, and an exception from the thumbnail or the generator goes
        // to the default error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
        
        // The journal request picks the thumbnail and the scope's URL generator builds its URL.
        return scope.getCurrentAttachment().getIconThumbnail(scope.getCurrentJournalRequest()).getImageURL(scope.getCurrentUrlGenerator());
    });
    }
}
