package com.bralatix.sdk.feed.input;

import com.bralatix.sdk.sdl.SDL;

import java.util.Date;
import java.util.List;

/**
 * A feed is an external feed from xml, rss or other sources.
 */
@SDL(tag=Feed.BLOCK)
public interface Feed extends Comparable<Feed> {
    
    /**
     * SDL tag name for this interface. It must match the value given to the SDL annotation above,
     * which refers to this constant.
     */
    String BLOCK =          "feed";
    
    // SDL tags / property names
    String ENTRY_TITLE =        "et";
    /**
     * These short codes are the SDL tag and property names used in templates. Renaming one breaks
     * any template that uses the old code.
     */
    String ENTRY_LINK =         "el";
    String ENTRY_DATE =         "ed";
    
    /**
     * Feed-level properties, kept separate from the entry-level codes above. Each code must stay
     * unique within the interface.
     */
    String FEED_TITLE =         "ft";
    String FEED_DESC =          "fd";
    String FEED_LINK =          "fl";
    String FEED_XML_LINK =      "fx";
    String FEED_COPYRIGHT =     "fc";
    String FEED_PUBLISHER =     "fp";
    /**
     * Image properties use the "i" prefix. The same data is also available through FeedImage.
     */
    String FEED_IMAGE_TITLE =   "it";
    String FEED_IMAGE_SRC =     "is";
    String FEED_IMAGE_LINK =    "il";
    String FEED_IMAGE_WIDTH =   "iw";
    String FEED_IMAGE_HEIGHT =  "ih";
    
    /**
     * An internal code for this feed.
     */
    String getId();
    
    /**
     * The original URL of this feed which was scanned.
     */
    String getUrl();

    /**
     * The title of the external feed.
     */
    String getTitle();
    
    /**
     * The description of the external feed.
     */
    String getDescription();
    
    /**
     * The URL of the external feed's HTML page.
     */
    String getLink();
    
    /**
     * The copyright from the external feed.
     */
    String getCopyright();
    
    /**
     * The publisher from the external feed.
     */
    String getPublisher();
    
    /**
     * Returns true if the external feed has an image or logo.
     */
    boolean hasImage();
    
    /**
     * The FeedImage of the external feed, or null.
     */
    FeedImage getImage();
    
    /**
     * Returns the entries in this feed.
     */
    List<? extends FeedEntry> getEntries();
    
    /**
     * Returns the last error that occurred when attempting to scan this feed.
     * 
     * @return Null if there wasn't an error during the last attempt to scan this feed.
     */
    String getLastError();
    
    /**
     * Returns the date when this feed was last updated, i.e. last attempted to
     * be crawled.  This date is available regardless whether an error occurred.
     * 
     * @return Returns null if this feed has never been updated.
     */
    Date getLastUpdate();
}
