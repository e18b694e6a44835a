package com.bralatix.sdk.feed.input;

import com.bralatix.sdk.sdl.SDL;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A feed of published articles from some source on the web.
 *
 * <p>The conceptual model consists of a channel in which zero or more items are published. Optionally, the feed can
 * have a title, link, and image. When an image is supplied, it has a source URL (used as the actual image), a link
 * (used as the URL for the image), and a title.</p>
 */
@SDL( tag = Feed.BLOCK )
public interface Feed extends Comparable<Feed> {
  /**
   * Tag name under which this type is registered through the SDL annotation; renaming it breaks
   * templates that use the tag.
   */
  final String BLOCK = "feed";
  /**
   * The short keys below are shared names for entry, feed and image fields, so each value must
   * stay unique within this interface.
   */
  final String ENTRY_TITLE = "et";
  final String ENTRY_LINK = "el";
  final String ENTRY_DATE = "ed";
  final String FEED_TITLE = "ft";
  final String FEED_DESC = "fd";
  final String FEED_LINK = "fl";
  final String FEED_XML_LINK = "fx";
  final String FEED_COPYRIGHT = "fc";
  final String FEED_PUBLISHER = "fp";
  final String FEED_IMAGE_TITLE = "it";
  final String FEED_IMAGE_SRC = "is";
  final String FEED_IMAGE_LINK = "il";
  final String FEED_IMAGE_WIDTH = "iw";
  final String FEED_IMAGE_HEIGHT = "ih";

  /**
   * Orders feeds by title ignoring case, so "alpha" sorts before "Beta"; a null title throws when
   * compared.
   */
  final Comparator<Feed> DEFAULT_COMPARATOR = Comparator.comparing( Feed::getTitle, String.CASE_INSENSITIVE_ORDER );

  /**
   * Returns this feed's identifier.
   *
   * @return The feed's unique identifier.
   */
  String getId();

  /**
   * Returns this feed's URL.
   *
   * @return The feed's URL.
   */
  String getUrl();

  /**
   * Returns this feed's title.
   *
   * @return The feed's title.
   */
  String getTitle();

  /**
   * Returns a short description of the feed.
   *
   * @return The feed's description.
   */
  String getDescription();

  /**
   * Returns a link to the feed.
   *
   * @return The feed's link.
   */
  String getLink();

  /**
   * Returns the feed copyright notice.
   *
   * @return The feed's copyright notice.
   */
  String getCopyright();

  /**
   * Returns the feed publisher.
   *
   * @return The feed's publisher.
   */
  String getPublisher();

  /**
   * Returns true if the feed has an image.
   *
   * @return True when the feed has an image.
   */
  boolean hasImage();

  /**
   * Gets the image for this feed (if one is available).
   *
   * @return The feed's image.
   */
  FeedImage getImage();

  /**
   * Gets the currently loaded entries for this feed.
   *
   * @return Collection of entries for the feed.
   */
  List<? extends FeedEntry> getEntries();

  /**
   * Gets the most recent error for this feed.
   *
   * @return Most recent error (if any) for the feed.
   */
  String getLastError();

  /**
   * Gets the date of the last update of this feed.
   *
   * @return Date of the last update of this feed.
   */
  Date getLastUpdate();
}
