/*
 * Adapts the status form controller to replies. It keeps the fqid of the target entry and stamps
 * it on each NewEntry as commentTargetFqid. Enabling or disabling submit also toggles the cancel
 * link.
 */
package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.rpc.NewEntry;

public class StatusReplyFormController extends StatusFormController<StatusReplyForm> {
  
  private String fqid;
  public StatusReplyFormController(StatusReplyForm view, Permission projectPermission, String fqid) {
    super(view, projectPermission);
    this.fqid = fqid;
  }

  public void setFqid(String fqid) {
    // Only entries created after this call carry the new fqid.
    this.fqid = fqid;
  }
  
  public String getFqid() {
    return fqid;
  }
  
  // also enables or disables the cancel button
  
  @Override
  public void setSubmitEnabled(boolean enabled) {
    super.setSubmitEnabled(enabled);
    // Toggling both together keeps cancel unusable while a submit, draft save or cancel call is
    // waiting for its callback.
    GwtUtil.setEnabled(view.getCancelButton(), enabled);
  }
  
  public void setAvatar(String avatar) {
    view.getAvatar().getElement().setInnerHTML(avatar);
  }

  // Extend for reply form.
  
  @Override
  public NewEntry createNewEntry(String entryClass) {
    NewEntry ne = super.createNewEntry(entryClass);
    ne.commentTargetFqid = fqid;
    return ne;
  }

}
