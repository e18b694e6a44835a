package com.bralatix.sdk.feed;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.SDL;

import java.util.Date;

/**
 * <p>This class represents the minimal metadata of a single entry in a feed.</p>
 */
@SDL(tag = "feedentry")
public interface FeedEntry {

    public String getTitle();
    
    public String getBody();
    
    public Date getDate();
    
    public String getPermalink();
    
    /**
     * Given its own SDL tag so the boolean reads as "haspost" rather than a name derived from the
     * method.
     */
    @SDL(tag = "haspost")
    public boolean hasPost();
    
    /**
     * Meaningful only when hasPost returns true.
     */
    public TractionId getPost();

}
