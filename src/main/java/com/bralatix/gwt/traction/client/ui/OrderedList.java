package com.bralatix.gwt.traction.client.ui;

/**
 * <code>&lt;ol&gt;</code> element.
 */
public class OrderedList extends ElementPanel {

  /**
   * Creates an OL element.
   */
  public OrderedList() {
    super("OL");
  }

}
