/*
 * Describes one feed item under the SDL tag feedentry: title, body, date, permalink and an
 * optional linked post, with the id and enclosure URLs marked ignore.
 */
package com.bralatix.sdk.feed.input;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.SDL;

import java.util.Date;
import java.util.List;

@SDL(tag = "feedentry")
public interface FeedEntry {

    @SDL(ignore = true)
    String getId();

    String getTitle();

    String getBody();

    Date getDate();

    String getPermalink();

    @SDL(tag = "haspost")
    boolean hasPost();

    @SDL(recurse = false)
    TractionId getPost();

    @SDL(ignore = true)
    List<String> getEnclosureUrls();

}
