package core.traction.sdk;

/**
 * An entry count that also carries a count relative to the largest of a set of counts (see
 * {@link core.traction.sdk.iter.RelativeLabelUsageIterator#scaleEntryCounts}).
 */
public interface RelativeEntryCount {

  int getEntryCount();

  int getRelativeEntryCount();

  void setRelativeEntryCount(int relativeEntryCount);
}
