/*
 * Builds a label-editor widget: a hidden editor panel wrapping a label-name pill box, then a
 * status label, Save and Cancel links and a throbber, in that order. All parts are public fields,
 * so callers wire events and toggle visibility themselves.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.bralatix.gwt.pillbox.client.LabelNamePillBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.Throbber;

public class InlineLabelControls extends Composite {
  public FlowPanel editor;
  public LabelNamePillBox pillbox;
  public InlineLabel status;
  public Anchor done;
  public Anchor cancel;
  public Throbber throbber;

  /**
   * @wbp.parser.constructor
   */
  public InlineLabelControls() {
    FlowPanel container = new FlowPanel();
    
    editor = new FlowPanel();
    // The editor and its pill box stay out of view until a caller sets the editor visible.
    editor.setVisible(false);
    pillbox = LabelNamePillBox.createDefaultInstance();
    editor.add(pillbox);
    container.add(editor);
    
    status = new InlineLabel("");
    container.add(status);
    
    done = new Anchor("",true);
    done.addStyleName("d button");
    done.setText(""+i18n.core.Save());
    container.add(done);
    
    cancel = new Anchor("",true);
    cancel.addStyleName("c");
    cancel.setText(""+i18n.core.Cancel());
    container.add(cancel);
    
    throbber = new Throbber();
    container.add(throbber);
    
    initWidget(container);
    
    // Called after initWidget, since a Composite has no element to style before then.
    addStyleName("label-editor");
  }
}
