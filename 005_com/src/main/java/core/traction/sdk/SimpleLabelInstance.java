/*
 * Label instance that passes its item and status to AbstractLabelInstance and keeps the LabelName_
 * whose id it reports.
 */
package core.traction.sdk;

import core.traction.journal.atom.LabelName_;

public class SimpleLabelInstance extends AbstractLabelInstance {
  private final LabelName_ labelName;

  public SimpleLabelInstance(AbstractItem<?> item, LabelName_ labelName, int aengineStatus) {
    super(item, aengineStatus);
    this.labelName = labelName;
  }

  public final long getLabelNameId() {
    return labelName.getId();
  }
  
  public final LabelName_ getLabelName() {
    return labelName;
  }
  
}
