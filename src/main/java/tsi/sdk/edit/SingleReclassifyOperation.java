/*
 * Renders a rule for one item of a target, or for all items when item_id_ is -1, from the target's
 * name after removeItem plus an item qualifier, a keyword and the label.
 */
package tsi.sdk.edit;

import com.bralatix.sdk.TractionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class SingleReclassifyOperation extends ReclassifyOperation {
  
  public int item_id_;
  public String label_;
  
  public SingleReclassifyOperation() {}
  public SingleReclassifyOperation(int item_id, String label) { 
    item_id_=item_id;
    label_=label; 
  }
  
  protected abstract String getLabelOperationRSKeyword();
  
  private final String getItemQualifier() {
    // Example: item_id_ 5 gives .05 and 12 gives .012, because a zero is always put before the id,
    // while -1 gives .*.
    if (item_id_ == -1) {
      return ".*";
    } else {
      return ".0" + item_id_;
    }
  }
  
  public final String getRs(TractionId target) {
    return getRs(target.removeItem().getName());
  }

  protected String getRs(String targetStr) {
    return "[[ It3y3It reclassifies " + targetStr + getItemQualifier() + " " + getLabelOperationRSKeyword() + " " + label_ + " ]]";
  }
}
