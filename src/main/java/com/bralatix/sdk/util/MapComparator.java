/*
 * Orders string-valued maps by the value under one key, ignoring case and placing null maps and
 * missing values last, with the order field's sign reversing the whole result; equals and hashCode
 * both use key and order.
 */
package com.bralatix.sdk.util;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;

/**
 * Simple comparator to let you sort List&lt;Map&lt;String,
 * TYPE>> objects by comparing elements by a common attribute.
 * 
 * 
 */
public final class MapComparator implements Comparator<Map<String, String>> {

  // Case-insensitive, with a missing value after any present one.
  private static final Comparator<String> VALUE_ORDER = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);

  private final String key;
  private final int order;

  public MapComparator(String key, String ascORdesc) {
    // Only the exact lowercase "asc" gives 1; "ASC", null or any other text gives -1, descending.
    this(key, "asc".equals(ascORdesc) ? 1 : -1);
  }

  public MapComparator(String key, int order) {
    this.key = key;
    this.order = order;
  }

  @Override
  public int compare(Map<String, String> map1, Map<String, String> map2) {
    // With order 1 a null map sorts after every present map; with -1 the sign flips, so null maps
    // come first.
    if (map1 == null) {
      if (map2 == null) {
        return 0;
      } else {
        return 1 * order;
      }
    } else {
      if (map2 == null) {
        return -1 * order;
      }
    }

    // An absent key yields null, which VALUE_ORDER sorts like a missing value.
    String val1 = map1.get(this.key);
    String val2 = map2.get(this.key);

    // use compare ignoring case
    return VALUE_ORDER.compare(val1, val2) * order;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof MapComparator) {
      MapComparator otherComparator = (MapComparator) other;
      if (this.key == null) {
        if (otherComparator.key != null) {
          return false;
        }
      } else if (otherComparator.key == null) {
        return false;
      } else if (!this.key.equals(otherComparator.key)) {
        return false;
      }
      return this.order == otherComparator.order;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.key, this.order);
  }

};
