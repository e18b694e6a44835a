/*
 * Wraps one live-blog entry in a div. setData stores the data, copies its content into the div's
 * HTML and copies its rg value into an "rg" attribute. A read flag tracks whether the entry still
 * counts as unread.
 */
package com.bralatix.gwt.view.client.liveblog;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;

public class LiveBlogEntry {

    protected Element div;
    protected LiveBlogEntryData data;
    
    // entries count as read unless marked otherwise
    private boolean isRead = true;
    
    public LiveBlogEntry() { 
        this.div = DOM.createDiv();
        this.div.addClassName("liveblog-entry");
    }
    
    public Element getElement() {
        return this.div;
    }
    
    public void setData(LiveBlogEntryData data) {
        this.data = data;
        // Each call replaces the div's whole inner HTML, so earlier child content is discarded,
        // while styles set on the div itself remain.
        this.div.setInnerHTML(data.content);
        this.div.setAttribute("rg", data.rg);
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }
    public boolean isRead() {
        return this.isRead;
    }
}
