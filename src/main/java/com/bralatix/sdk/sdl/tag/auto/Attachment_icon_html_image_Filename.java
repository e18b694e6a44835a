/*
 * Writes the filename of the current attachment's icon, looked up with the current journal
 * request, through writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

// Get the filename of the image referenced by this icon.  
public final class Attachment_icon_html_image_Filename extends Tag
{
    //constructor
    public Attachment_icon_html_image_Filename (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
        
        // Attachment, journal request and icon are all fetched inside the lambda, so a failure at
        // any step in the chain arises while the helper is running it.
        return scope.getCurrentAttachment().getIcon(scope.getCurrentJournalRequest()).getFilename();
    });
    }
}
