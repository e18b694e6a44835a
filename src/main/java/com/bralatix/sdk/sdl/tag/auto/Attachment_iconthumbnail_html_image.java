/*
 * Supplies the current attachment's thumbnail icon, chosen with the current journal request, to
 * the AbstractHTMLIconImage parent through the getIcon override.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

public final class Attachment_iconthumbnail_html_image extends AbstractHTMLIconImage
{
    //constructor
    public Attachment_iconthumbnail_html_image (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    protected final Icon getIcon(final Scope scope)
    {
        return getObjectWithDefaultErrorHandling(scope, () -> {
        
        // The null after the lambda is the fallback value given to
        // getObjectWithDefaultErrorHandling along with the lookup.
        return scope.getCurrentAttachment().getIconThumbnail(scope.getCurrentJournalRequest());
    }, null);
    }
}
