/*
 * Declares the metadata of an RSS or Atom feed for SDL export, tagged with BLOCK. It exposes
 * feed-level text, an optional image paired with hasImage, the feed's entries, and its last error
 * and update time; feeds can be compared with one another.
 */
package com.bralatix.sdk.feed;

import com.bralatix.sdk.sdl.SDL;

import java.util.Date;

/**
 * <p>This is the top level interface for the metadata of an RSS or Atom feed.</p>
 */
@SDL(tag = Feed.BLOCK)
public interface Feed extends Comparable<Feed> {
    
    /**
     * The SDL annotation on this interface reads its tag from here, so changing the value renames
     * the exported block.
     */
    public static final String BLOCK = "feed";
    
    /**
     * These short keys name feed, entry and image fields, and each value must stay distinct from
     * the others.
     */
    public static final String ENTRY_TITLE = "et";
    public static final String ENTRY_LINK = "el";
    public static final String ENTRY_DATE = "ed";
    public static final String FEED_TITLE = "ft";
    public static final String FEED_DESC = "fd";
    public static final String FEED_LINK = "fl";
    public static final String FEED_XML_LINK = "fx";
    public static final String FEED_COPYRIGHT = "fc";
    public static final String FEED_PUBLISHER = "fp";
    public static final String FEED_IMAGE_TITLE = "it";
    public static final String FEED_IMAGE_SRC = "is";
    public static final String FEED_IMAGE_LINK = "il";
    public static final String FEED_IMAGE_WIDTH = "iw";
    public static final String FEED_IMAGE_HEIGHT = "ih";
        
    public String getId();

    public String getTitle();
    
    public String getDescription();
    
    public String getLink();
    
    public String getCopyright();

    public String getPublisher();
    
    public boolean hasImage();
    
    public FeedImage getImage();
    
    public FeedEntry[] getEntries();
    
    public String getLastError();

    public Date getLastUpdate();
    
}
