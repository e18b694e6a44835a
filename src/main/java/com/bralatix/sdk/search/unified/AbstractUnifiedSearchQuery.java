/*
 * Base for unified search queries; it holds the query text and builds toString from basicToString.
 */
package com.bralatix.sdk.search.unified;

import java.util.LinkedHashSet;
import java.util.SequencedSet;

public abstract class AbstractUnifiedSearchQuery implements UnifiedSearchQuery {
  private final String queryText;

  /**
   * A LinkedHashSet sized for one element keeps insertion order for later additions; the returned
   * set is mutable.
   */
  public static final SequencedSet<UnifiedSearchSource<?>> singletonSourceSet(UnifiedSearchSource<?> source) {
    LinkedHashSet<UnifiedSearchSource<?>> set = new LinkedHashSet<>(1);
    set.add(source);
    return set;
  }
  
  public AbstractUnifiedSearchQuery(String queryText) {
    super();
    this.queryText = queryText;
  }
  
  @Override
  public String toString() {
    return basicToString();
  }
}
