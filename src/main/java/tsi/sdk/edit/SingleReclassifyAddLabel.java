/*
 * Single-item operation whose rule uses the keyword add; the no-argument constructor leaves
 * item_id_ at 0 and label_ null until they are set.
 */
package tsi.sdk.edit;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class SingleReclassifyAddLabel extends SingleReclassifyOperation {
  
  public SingleReclassifyAddLabel() {}
  public SingleReclassifyAddLabel(int itemId, String label) { super(itemId, label); }
  
  protected String getLabelOperationRSKeyword() { return "add"; }
}
