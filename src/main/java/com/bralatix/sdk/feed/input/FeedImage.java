/*
 * Describes a feed image for SDL: title, source, link, and size both as ints and as HTML strings.
 */
package com.bralatix.sdk.feed.input;

import com.bralatix.sdk.sdl.SDL;

@SDL
public interface FeedImage {

    String getTitle();

    String getSrc();

    String getLink();

    int getWidth();

    int getHeight();

    String getWidthHTML();

    String getHeightHTML();

    String getHTML();

}
