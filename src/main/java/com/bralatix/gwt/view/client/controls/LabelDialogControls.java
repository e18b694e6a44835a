/*
 * Builds the widgets for the label dialog: a hidden editor panel holding a default label pill box,
 * followed by a status label, Save and Cancel anchors and a throbber. The fields are public so
 * subclasses such as LabelDialog can return them to the controller.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.bralatix.gwt.pillbox.client.LabelNamePillBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.Throbber;

public class LabelDialogControls extends Composite {

  public FlowPanel editor;
  public LabelNamePillBox pillbox;
  public Anchor done;
  public Anchor cancel;
  public InlineLabel status;
  public Throbber throbber;
  
  public LabelDialogControls() {
    FlowPanel container = new FlowPanel();

    editor = new FlowPanel();
    // The editor panel starts hidden; it is returned as the editor display, so showing it is left
    // to whoever drives that display.
    editor.setVisible(false);

    pillbox = LabelNamePillBox.createDefaultInstance();
    editor.add(pillbox);
    
    container.add(editor);
    
    status = new InlineLabel("");
    container.add(status);
    
    // Both anchors are created empty and then given translated text, with the "d button" and "c"
    // classes for styling.
    done = new Anchor("", true);
    done.addStyleName("d button");
    done.setText("" + i18n.core.Save());
    container.add(done);
    
    cancel = new Anchor("", true);
    cancel.addStyleName("c");
    cancel.setText("" + i18n.core.Cancel());
    container.add(cancel);
    
    throbber = new Throbber();
    container.add(throbber);
       
    initWidget(container);
  }

  
}
