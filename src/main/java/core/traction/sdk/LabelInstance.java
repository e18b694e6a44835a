package core.traction.sdk;

import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.HasLabelNameFilter;

import core.traction.journal.atom.LabelName_;

import java.util.function.Predicate;

/**
 * The LabelInstance interface represents a label applied to an item, and has base
 * methods/functions to retrieve this data independent from a user.
 */
public interface LabelInstance {

  /**
   * Filters label instances by their base label type.
   */
  enum BaseLabelTypeFilter implements Predicate<LabelInstance> {
    /**
     * NORMAL and SYSTEM test the label name's base type; EITHER accepts every instance, including
     * ones without a label name.
     */
    NORMAL(HasLabelNameFilter.createInstance(LabelInstance::getLabelName, LabelName::isNormal)),
    SYSTEM(HasLabelNameFilter.createInstance(LabelInstance::getLabelName, LabelName::isSystem)),
    EITHER(labelInstance -> true);

    private final Predicate<? super LabelInstance> filterImpl;

    private BaseLabelTypeFilter(Predicate<? super LabelInstance> filterImpl) {
      this.filterImpl = filterImpl;
    }

    /**
     * return a filter to match the given label name bucket type.
     */
    public static final BaseLabelTypeFilter forBucket(LabelNameBucket bucket) {
      // Only NORMAL or SYSTEM is returned, never EITHER; a null bucket throws
      // NullPointerException.
      return (bucket.isSystem() ? SYSTEM : NORMAL);
    }

    @Override
    public final boolean test(LabelInstance label) {
      return filterImpl.test(label);
    }

  }

  public AbstractItem<?> getItem();

  public long getLabelNameId();

  public LabelName_ getLabelName();

  public Label.Status getStatus();

  /**
   * whether the labelled item can be seen.
   */
  public boolean canSee();

  /**
   * canSee() and other privacy issues.
   */
  public boolean canRead();

}
