package core.traction.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.data.LabelNameBucket;

import core.traction.journal.atom.LabelName_;

/**
 * An implementation of Label backed by an item and a label name.
 */
public class Label_ implements Label {

  /**
   * used as an arg for Label_.DISPLAY_STATUS_* methods.
   */
  public static final int DISPLAY_STATUS_CURRENT = 0;

  private final AbstractItem<?> item;
  private final LabelName_ labelName;
  private final LabelNameBucket bucket;
  private final Status status;
  private String renderedName;

  /**
   * return which category the given display status belongs to.
   */
  public static final int DISPLAY_STATUS_ADDED(int status) {
    // Statuses above 100 map to 101, all others to 1; for example 150 gives 101 and 5 gives 1.
    return status > 100 ? 101 : 1;
  }

  /**
   * @see #DISPLAY_STATUS_ADDED(int)
   */
  public static final int DISPLAY_STATUS_REMOVED(int status) {
    // Statuses above 100 map to 1001, all others to 11; for example 150 gives 1001 and 0 gives 11.
    return status > 100 ? 1001 : 11;
  }

  /**
   * create an instance.
   */
  public static final Label_ createInstance(LabelInstance data, LabelNameBucket bucket) {
    return new Label_(data.getItem(), data.getLabelName(), data.getStatus(), bucket);
  }

  private Label_(AbstractItem<?> item, LabelName_ labelName, Status status, LabelNameBucket bucket) {
    this.item = item;
    this.labelName = labelName;
    this.status = status;
    this.bucket = bucket;
  }

  @Override
  public final String toString() {
    return labelName.getName() + " (status=" + status + ')';
  }

  @Override
  public final boolean equals(Object other) {
    if (other instanceof Label) {
      // Equality depends only on the label name, so labels with different items or statuses are
      // equal, matching hashCode.
      return ((Label) other).getLabelName().equals(labelName);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return getLabelName().hashCode();
  }

  /**
   * Compare labels by name, with names starting with ':' always last.
   */
  @Override
  public final int compareTo(Label other) {
    String myname = getName();
    String othername = other.getName();
    // Names starting with ':' sort after all other names; within each group names compare ignoring
    // case.
    if (otherProject(myname)) {
      if (otherProject(othername)) {
        return myname.compareToIgnoreCase(othername);
      } else {
        return 1;
      }
    } else if (otherProject(othername)) {
      return -1;
    } else { // neither is a project
      return myname.compareToIgnoreCase(othername);
    }
  }

  @Override
  public final String getDisplayName() {
    // A bucket, when set, decides the display text; otherwise the label name renders itself.
    return bucket != null ?
        bucket.getLabelNameDisplayText(getLabelName(), getJournalRequest())
        : getLabelName().getDisplayName(getJournalRequest());
  }

  @Override
  public final String getLocalDisplayName() {
    return bucket != null ?
        bucket.getLabelNameLocalDisplayText(getLabelName(), getJournalRequest())
        : getLabelName().getLocalDisplayName(getJournalRequest());
  }

  @Override
  public final String getName() {
    if (renderedName == null) {
      // The name is computed once and cached; in a single-project request it is rendered relative
      // to that project.
      renderedName = getJournalRequest().isSingleProject() ? labelName.getName(getJournalRequest().getProject()) : labelName.getName();
    }
    return renderedName;
  }

  @Override
  public final LabelName getLabelName() {
    return labelName;
  }

  @Override
  public final Status getStatus() {
    return status;
  }

  @Override
  public final Item getItem() {
    return item;
  }

  @Override
  public final String getUrl(TractionUrlGenerator urlgen) {
    return urlgen.label(this);
  }

  /**
   * clone the label but with a new bucket.
   */
  public final Label_ withOtherLabelNameBucket(LabelNameBucket bucket) {
    // Item, name and status are reused; the cached rendered name is not carried over.
    return new Label_(item, labelName, status, bucket);
  }

  /**
   * return whether the name is non-empty and starts with ':'.
   */
  private final boolean otherProject(String name) {
    return ((name != null && !name.isEmpty()) && (name.charAt(0) == ':'));
  }

  /**
   * Get the CJournalRequest for the item backing this Label.
   */
  private final CJournalRequest getJournalRequest() {
    // Requires the item to have an entry; with no entry this throws NullPointerException.
    return item.getEntry().getJournalRequest();
  }

}
