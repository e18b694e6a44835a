/*
 * Tests any value by pulling a LabelName out of it with a key extractor and passing that name to a
 * label-name predicate. The static factories build instances, one fixed to Label values, and plus
 * returns a new filter whose name check must pass both the old and the added predicate.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

public final class HasLabelNameFilter<T> implements Predicate<T> {

  public static final HasLabelNameFilter<Label> createInstanceForLabels(final Predicate<? super LabelName> labelNameFilter) {
    // Label values are keyed by their own label name.
    return new HasLabelNameFilter<Label>(Label::getLabelName, labelNameFilter);
  }

  public static final <T> HasLabelNameFilter<T> createInstance(final Function<? super T, ? extends LabelName> keyExtractor,
      final Predicate<? super LabelName> labelNameFilter) {
    return new HasLabelNameFilter<T>(keyExtractor, labelNameFilter);
  }

  private final Function<? super T, ? extends LabelName> keyExtractor;
  private final Predicate<? super LabelName> labelNameFilter;

  public HasLabelNameFilter(final Function<? super T, ? extends LabelName> keyExtractor,
      final Predicate<? super LabelName> labelNameFilter) {
    this.keyExtractor = keyExtractor;
    this.labelNameFilter = labelNameFilter;
  }

  /**
   * The extracted name goes straight to the name predicate, so a null name is left to that
   * predicate.
   */
  @Override
  public final boolean test(final T value) { return labelNameFilter.test(keyExtractor.apply(value)); }

  public final HasLabelNameFilter<T> plus(final Predicate<? super LabelName> otherLabelNameFilter) {
    // A null filter fails here with NullPointerException instead of at test time.
    Objects.requireNonNull(otherLabelNameFilter);
    // Builds a new filter with the same extractor; this one keeps its original predicate.
    return createInstance(keyExtractor, PredicatesUtil.and(labelNameFilter, otherLabelNameFilter));
  }
}
