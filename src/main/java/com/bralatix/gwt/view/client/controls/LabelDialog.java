/*
 * Shows the label editor as a popup dialog beside a page element. The constructor sets up the
 * dialog and a LabelEditorController, which drives this view through the LabelEditorView getters.
 * showAt() starts editing and positions the popup, and both cancel and submit end in destroy(),
 * which hides the dialog and releases the controller.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.pillbox.client.LabelNamePillBox;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.Throbber;
import com.bralatix.gwt.traction.client.util.Geometry;

public class LabelDialog extends LabelDialogControls implements LabelEditorView {
  

  private LabelEditorController controller = null;
  
  
  private TractionDialogBox dialog = new TractionDialogBox(false, false);
  

  public LabelDialog(String id, Project contextProject) {
    dialog.setWidget(this);
    dialog.addStyleName("gwt-Proteus");
    dialog.addStyleName("label-dialog");
    // The heading is built as HTML from the translated caption and the id inside a "target" span.
    dialog.setHTML("" + i18n.core.Edit_Labels() + "<span class=\"target\">" + id + "</span>");
    controller = new LabelEditorController(id, contextProject, this);
  }
  
  
  public void showAt(final Element element) {
    // The controller is started before the popup is shown, so the editor content is ready when it
    // appears.
    controller.edit();
    
    // The anchor point is the element's top-right corner.
    final int topRightX = Geometry.getX(element) + Geometry.getW(element);
    final int topRightY = Geometry.getY(element); 

    dialog.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
      public void setPosition(int offsetWidth, int offsetHeight) {
        // Right-aligns the popup with that corner and lifts it 5 px, e.g. an element at x 400 with
        // width 50 and a 200 px wide popup puts the popup's left edge at 250 and its top at the
        // element's y minus 5.
        dialog.setPopupPosition(topRightX - offsetWidth, topRightY - 5);
      }
    });
  }
  
  
  // From LabelEditorView ///////////////////////////////////////////////////////////////////////
  
  public UIObject getEditorDisplay() {
    return editor;
  }

  
  public LabelNamePillBox getPillbox() {
    return pillbox;
  }
  
  
  public Anchor getDoneButton() {
    return done;
  }

  
  public Anchor getCancelButton() {
    return cancel;
  }

  
  public InlineLabel getStatusDisplay() {
    return status;
  }
  
  
  public Throbber getThrobber() {
    return throbber;
  }
  
  
  public Anchor getEditButton() {
    return null;
  }
  
  
  public com.google.gwt.dom.client.Element getLabelDisplay() {
    return null;
  }
  
  
  public void onCancel() {
    destroy();
  }
  

  public void onSubmit() {
    destroy();
  }
  

  /**
   * Hides the popup, then drops both the dialog and the controller, so the view cannot be shown
   * again afterwards.
   */
  public void destroy() {
    dialog.hide();
    dialog = null;
    controller.destroy();
    controller = null;
  }

  
}
