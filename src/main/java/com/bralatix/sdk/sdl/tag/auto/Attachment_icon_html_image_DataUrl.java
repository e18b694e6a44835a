/*
 * Writes the data URL of the current attachment's icon, looked up with the current journal
 * request, through writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

// Get the data URL for the image referenced by this icon. 
public final class Attachment_icon_html_image_DataUrl extends Tag
{
    //constructor
    public Attachment_icon_html_image_DataUrl (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
        
        // The journal request is read from the same scope as the attachment, so each evaluation
        // uses the request that is current in its own scope.
        return scope.getCurrentAttachment().getIcon(scope.getCurrentJournalRequest()).getDataUrl();
    });
    }
}
