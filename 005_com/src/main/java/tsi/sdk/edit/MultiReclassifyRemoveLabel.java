/*
 * Describes removing one label from a whole target, for the reclassify text assembled by
 * MultiReclassifyOperation; the label is kept in a private field that JAXB still reads.
 */
package tsi.sdk.edit;

import com.bralatix.sdk.TractionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class MultiReclassifyRemoveLabel extends MultiReclassifyOperation {
  
  private String label_;
  
  public MultiReclassifyRemoveLabel() {}
  public MultiReclassifyRemoveLabel(String label) { label_=label; }
  
  /**
   * A target whose type is 0 gets ".*" appended; any other target is written by its own toString.
   */
  protected String getTargetString(TractionId target) {
    if (target.getType() == 0) {
      return target + ".*";
    } else {
      return target.toString();
    }
  }

  /**
   * With label "x" this gives " rem x"; the leading space separates it from the target string.
   */
  protected String getLabelOperationRSPart() {
    return " rem " + label_;
  }

}
