/*
 * Abstract news item that subclasses fill in with about, title and link.
 */
package com.bralatix.sdk.view.portlet.rss;

@Deprecated
public abstract class RSSNewsItem
{
    public abstract String rdfabout();
    
    public abstract String title();
    public abstract String link();
}
