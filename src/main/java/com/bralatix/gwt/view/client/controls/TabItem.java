/*
 * One tab: an LI element holding a clickable anchor, paired with a content widget whose visibility
 * follows the tab's selection.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

/**
 * A single tab
 * 
 */
public final class TabItem extends ElementPanel {
  
  private static final String SELECTED_STYLE_NAME = "selected";

  // for global links between external widgets and tabs
  public String name;
  
  protected boolean isSelected = false;

  public Widget content;
  public Anchor tab;

  public TabItem(String text, Widget widget) {
    super("LI");

    this.tab = new Anchor(text, true);
    add(tab);
    this.content = widget;
  }

  public void setSelected(boolean isSelected, boolean force) {
    // Without force, a request that matches the stored flag changes nothing; force reapplies the
    // style and the visibility anyway.
    if (force || isSelected != this.isSelected) {
      setStyleName(getElement(), SELECTED_STYLE_NAME, isSelected);
      content.setVisible(isSelected);
      this.isSelected = isSelected;
    }
  }

  public boolean isSelected() {
    // Reads the "selected" style class rather than the field, so a style change made elsewhere
    // also counts.
    return hasStyleName(getElement(), SELECTED_STYLE_NAME);
  }
}
