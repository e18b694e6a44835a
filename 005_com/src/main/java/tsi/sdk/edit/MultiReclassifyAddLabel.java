/*
 * Describes adding one label to a whole target, for the reclassify text assembled by
 * MultiReclassifyOperation; JAXB fills the public label field directly.
 */
package tsi.sdk.edit;

import com.bralatix.sdk.TractionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class MultiReclassifyAddLabel extends MultiReclassifyOperation {
  
  public String label_;
  
  public MultiReclassifyAddLabel() {}
  public MultiReclassifyAddLabel(String label) { label_=label; }
  
  /**
   * The target is written by its own toString whatever its type, unlike the change and remove
   * operations.
   */
  protected String getTargetString(TractionId target) {
    return target.toString();
  }

  /**
   * With label "x" this gives " add x"; the leading space separates it from the target string.
   */
  protected String getLabelOperationRSPart() {
    return " add " + label_;
  }
}
