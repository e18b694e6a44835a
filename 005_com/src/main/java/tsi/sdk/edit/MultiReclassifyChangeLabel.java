/*
 * Describes removing one label and adding a list of labels in a single reclassify text, with JAXB
 * filling the public fields directly.
 */
package tsi.sdk.edit;

import com.bralatix.sdk.TractionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class MultiReclassifyChangeLabel extends MultiReclassifyOperation {
  
  public String from_label_;
  public List<String> to_labels_;
  
  public MultiReclassifyChangeLabel() {}
  public MultiReclassifyChangeLabel(String from, List<String> tos) {
    from_label_=from;
    to_labels_=tos;
  }
  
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
   * With from "a" and tos ["b","c"] the result is " rem a add b add c"; an empty list gives only "
   * rem a".
   */
  protected String getLabelOperationRSPart() {
    StringBuilder ret=new StringBuilder(" ");
    ret.append("rem");
    ret.append(' ');
    ret.append(from_label_);
    
    for (String lnStr : to_labels_) {
      ret.append(' ');
      ret.append("add");
      ret.append(' ');
      ret.append(lnStr);
    }
    return ret.toString();
  }
}
