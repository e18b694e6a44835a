/*
 * Builds a bracketed reclassify rule for several items: subclasses supply how a target is rendered
 * and the label part added after it, and both getRs overloads join them.
 */
package tsi.sdk.edit;

import com.bralatix.sdk.TractionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class MultiReclassifyOperation extends ReclassifyOperation {
  
  protected abstract String getTargetString(TractionId target);
  protected abstract String getLabelOperationRSPart();
  
  public String getRs(TractionId target) {
    return getRs(getTargetString(target));
  }
  
  public String getRs(String targetStr) {
    return "[[ It3y3It reclassifies " + targetStr + getLabelOperationRSPart() + " ]]";
  }


}
