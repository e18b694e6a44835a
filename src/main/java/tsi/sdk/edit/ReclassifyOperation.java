/*
 * Base type for reclassify operations; each renders a bracketed rule for a target, and toString
 * renders one with a {tractionid} placeholder as the target.
 */
package tsi.sdk.edit;

import com.bralatix.sdk.TractionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ReclassifyOperation {
  
  public abstract String getRs(TractionId target);
  protected abstract String getRs(String targetStr);
  
  public String toString() {
    return getRs("{tractionid}");
  }

}
