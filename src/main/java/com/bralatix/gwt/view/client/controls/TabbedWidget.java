package com.bralatix.gwt.view.client.controls;

/**
 * implemented by any view that is a tabbed interface and is something that
 * the new StatusForm can appear in.
 */
public interface TabbedWidget {
  
  /** 
   * reset and clear whatever tabs are in the widget 
   */
  void clear();

  /**
   * add a new tab to the widget.
   */
  void add(TabItem item, boolean isLast);
}
