/*
 * Writes the height of the current attachment's thumbnail icon, looked up with the current journal
 * request, as text through writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

// Get the height of the image referenced by this icon.  
public final class Attachment_iconthumbnail_html_image_Height extends Tag
{
    //constructor
    public Attachment_iconthumbnail_html_image_Height (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
        
        // String.valueOf turns the height into the text the lambda returns, so an int height of 64
        // is written as "64".
        return String.valueOf(scope.getCurrentAttachment().getIconThumbnail(scope.getCurrentJournalRequest()).getHeight());
    });
    }
}
