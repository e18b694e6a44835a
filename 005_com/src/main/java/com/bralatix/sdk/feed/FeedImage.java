/*
 * Describes a feed image for SDL export: its title, source, link and integer size, plus HTML
 * string forms of the size and of the image.
 */
package com.bralatix.sdk.feed;

import com.bralatix.sdk.sdl.SDL;

/**
 * <p>The image metadata of a feed.</p>
 */
@SDL
public interface FeedImage {

    public String getTitle();
    
    public String getSrc();
    
    public String getLink();
    
    public int getWidth();
    
    public int getHeight();
    
    public String getWidthHTML();
    
    public String getHeightHTML();
    
    public String getHTML();
    
}
