package com.bralatix.sdk.view.portlet.rss;

import com.bralatix.sdk.Icon;

/**
 * Returns an image for the RSS feed.
 */
@Deprecated
public abstract class RSSImage
{
    /**
     * rdf:about identifier for the image element of the channel.
     */
    public abstract String rdfabout();
    
    public abstract String title();
    public abstract String url();
    public abstract String link();

    /**
     * Icon backing the image, beside the url() and link() strings.
     */
    public abstract Icon icon();
}
