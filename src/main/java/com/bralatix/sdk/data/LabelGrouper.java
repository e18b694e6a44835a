package com.bralatix.sdk.data;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.Grouper;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

/**
 * A {@link Grouper} of {@link LabelName}s over a collection of
 * {@link LabelNameBucket} instances.
 */
public interface LabelGrouper extends Grouper<LabelName, LabelNameBucket> {

  /**
   * Compute the labels that are added and removed for the given form field
   * properties and add them to the given collections of labels.
   *
   * @param original The original set of labels.
   * @param properties The form field properties.
   * @param valueFactory A factory for creating bucket-specific field values.
   * @param added The collection to store the added labels.
   * @param removed The collection to store the removed labels.
   */
  void computeReclassify(
      Collection<LabelName> original, GetProperty properties,
      Function<LabelNameBucket, String> valueFactory, Collection<LabelName> added, Collection<LabelName> removed);

  /**
   * Returns the labels read from the given properties, using valueFactory to produce the field
   * value for each bucket.
   */
  Collection<LabelName> getLabelsFromValues(GetProperty properties,
      Function<LabelNameBucket, String> valueFactory, Collection<LabelName> addedLabels);

  /**
   * Returns the labels of a single entry as seen through the given data source.
   */
  Collection<LabelName> getLabelsFromEntry(Entry sourceEntry, DataSource source);

  Collection<LabelName> getLabelsFromEntries(EntryIterator entries, DataSource source);

  /**
   * Writes the classification's labels into the properties, with each bucket's field value
   * produced by valueFactory.
   */
  void addLabels(Collection<? extends LabelName> classification, GetPutProperty properties,
			Function<LabelNameBucket, String> valueFactory);

  /**
   * Splits the labels into one collection per matching bucket.
   */
  Map<LabelNameBucket, ? extends Collection<Label>> separateLabels(Iterable<? extends Label> labels);

  /**
   * Same split as separateLabels, for label names instead of labels.
   */
  Map<LabelNameBucket, ? extends Collection<LabelName>> separateLabelNames(Iterable<? extends LabelName> labels);
}
