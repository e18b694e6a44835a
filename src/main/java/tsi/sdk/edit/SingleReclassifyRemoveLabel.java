/*
 * Removes a label from one given item; it renders the same keyword rem as the remove-all variant
 * and differs only in the item id passed.
 */
package tsi.sdk.edit;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class SingleReclassifyRemoveLabel extends SingleReclassifyOperation {
  
  public SingleReclassifyRemoveLabel() {}
  public SingleReclassifyRemoveLabel(int itemId, String label) { super(itemId, label); }
  
  protected String getLabelOperationRSKeyword() { return "rem"; }
}
