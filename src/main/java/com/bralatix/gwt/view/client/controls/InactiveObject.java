/*
 * Builds a widget of two paragraphs, the first holding an initially empty inline HTML title and
 * the second styled note; both are public fields so callers fill them after construction.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class InactiveObject extends Composite {
  public ElementPanel note;
  public InlineHTML objecttitle;

  /**
   * @wbp.parser.constructor
   */
  public InactiveObject() {
    FlowPanel container = new FlowPanel();
    
    ElementPanel x1 = new ElementPanel("P");
    objecttitle = new InlineHTML("");
    x1.add(objecttitle);
    container.add(x1);
    
    note = new ElementPanel("P");
    note.addStyleName("note");
    container.add(note);
    
    initWidget(container);
  }

}
