package core.traction.sdk;

import com.bralatix.sdk.Label;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.iter.SimpleLabelInstances;

import java.util.List;

/**
 * Container bundling an item with label name ids and their statuses.
 */
public final class LabelData {

  public final AbstractItem<?> item;
  public final List<Long> labelNameIds;
  public final List<Label.Status> statuses;

  /**
   * primary constructor.
   */
  public LabelData(AbstractItem<?> item, List<Long> labelNameIds, List<Label.Status> statuses) {
    this.item = item;
    // The lists are stored as given, so later changes made by the caller are seen here.
    this.labelNameIds = labelNameIds;
    this.statuses = statuses;
  }

  /**
   * return the statuses, or an endless CURRENT status when none were given.
   */
  public final Iterable<Label.Status> statuses() {
    // A null list pairs every label name id with CURRENT; the endless iterable means the id list
    // alone decides how many instances are made.
    return (statuses == null ? CollectionsUtil.infiniteSingleValueIterable(Label.Status.CURRENT) : statuses);
  }

  public final Iterable<SimpleLabelInstance> labelInstances() {
    // The ids and statuses are paired by position, so a given status list should be at least as
    // long as labelNameIds.
    return SimpleLabelInstances.createSingleItemInstance(item, labelNameIds, statuses());
  }

}
