/*
 * Extends a simple search query with active-status, administer-only, custom-predicate and
 * match-field settings, plus an alternate text, for objects with basic properties.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public interface HasBasicPropertiesQuery<T extends HasBasicProperties, M> extends SimpleSearchQuery
{
  /**
   * True when either the main or the alternate text is non-blank; for example, a null text with a
   * whitespace-only alternate gives false.
   */
  default boolean hasText()
  {
    if (StringUtils.isBlank(getText()) && StringUtils.isBlank(getAltText())) return false;
    return true;
  }

  ActiveStatusFilter getStatusFilter();

  boolean canAdministerOnly();

  Predicate<? super T> getCustomFilter();

  Set<M> getMatchFields();

  String getAltText();
}
