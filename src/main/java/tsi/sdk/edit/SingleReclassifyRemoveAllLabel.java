/*
 * Removal operation fixed to item id -1, so its rule uses the .* qualifier for every item, with
 * keyword rem.
 */
package tsi.sdk.edit;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class SingleReclassifyRemoveAllLabel extends SingleReclassifyOperation {
  
  public SingleReclassifyRemoveAllLabel() {}
  public SingleReclassifyRemoveAllLabel(String label) { super(-1, label); }
  
  protected String getLabelOperationRSKeyword() { return "rem"; }
}
