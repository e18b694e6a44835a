/*
 * Abstract portlet base whose subclasses supply a channel's about value, title, description and
 * link, plus its image, text input and iterator of news items.
 */
package com.bralatix.sdk.view.portlet.rss;

import com.bralatix.sdk.view.portlet.Portlet;

/**
 * Base class for all RSS 1.0 newsfeed portlet classes.
 */
@Deprecated
public abstract class RSSNewsfeedChannel extends Portlet
{
    public abstract String rdfabout();
    
    public abstract String title();
    public abstract String description();
    public abstract String link();
    public abstract RSSImage image();
    public abstract RSSTextInput textinput();
    public abstract RSSNewsItemIterator items();
}
