package com.bralatix.keywordflag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * An object that adapts each snippet mentioning a keyword with its entry's identification information.
 */
public class KeywordFlag implements GetProperty {
  /**
   * The snippet, including the keyword
   */
  public String snippet;
  /**
   * The keyword instance
   */
  public String flaggedKeyword;
  /**
   * The id of the item that had a flagged keyword
   */
  public TractionId itemId;

  /**
   * Creates a new result item.
   *
   * @param snippet the snippet
   * @param flaggedKeyword the keyword found in the snippet
   * @param itemId the id of the item that the snippet is from
   */
  public KeywordFlag(String snippet, String flaggedKeyword, TractionId itemId) {
    this.snippet = snippet;
    this.flaggedKeyword = flaggedKeyword;
    this.itemId = itemId;
  }

  /**
   * Gets the appropriate value for the case-insensitively specified name, or {@code null} if there isn't one.
   *
   * @param name the name of the property. One of 'snippet', 'keyword', or 'itemid', in any case.
   */
  @Override
  public String getProperty(String name) {
    // Lower-casing makes lookups case-insensitive; a null name stays null and falls into the null
    // case.
    return switch (StringUtils.lowerCase(name)) {
      case "snippet" -> this.snippet;
      case "keyword" -> this.flaggedKeyword;
      // itemId must be non-null here, since toString is called on it directly.
      case "itemid" -> this.itemId.toString();
      case null, default -> null;
    };
  }

  /**
   * Get the names of the properties available from {@link #getProperty(String)}.
   *
   * @return An immutable set of the property names available
   */
  @Override
  public Set<String> getPropertyNames() {
    // These names must stay in step with the switch cases above.
    return ImmutableSet.of("snippet", "keyword", "itemid");
  }
}
