/*
 * Shows one image whose CSS class switches among on, off and error states, with visibility set
 * alongside each switch.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;

public final class Throbber extends Composite {

  private final Image img = new Image("/images/modern/px.gif");
  
  public Throbber() {
    
    Image.prefetch("/images/modern/px.gif");

    img.addStyleName("throbber-off");
    initWidget(img);  
  }
  
  /**
   * Each state method removes the other two classes first, so exactly one state class remains
   * after any call.
   */
  public final void on() {
    img.removeStyleName("throbber-off");
    img.removeStyleName("throbber-error");
    img.addStyleName("throbber-on");
    this.setVisible(true);
  }
  
  public final void off() {
    off(true);
  }
  
  /**
   * With doHide false the image stays visible but shows the off style.
   */
  public final void off(boolean doHide) {
    img.removeStyleName("throbber-on");
    img.removeStyleName("throbber-error");
    img.addStyleName("throbber-off");
    this.setVisible(!doHide);
  }
  
  public final void error() {
    img.removeStyleName("throbber-on");
    img.removeStyleName("throbber-off");
    img.addStyleName("throbber-error");
    this.setVisible(true);
  }
}
