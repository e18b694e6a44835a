package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages tracking which tab is selected. Item names are made unique
 * by prefixing them with the manager's name.
 * 
 * Fires a selection event when a tab is clicked.
 */
public class TabManager implements ClickHandler, HasSelectionHandlers<TabItem> {

  // FIXME: this needs to get cleaned up.  if this is to be global, then we
  // should actually have the stuff it's managing to have the same lifespan.
  // if not, then we should clear it when the context changes.
  private static final HashMap<String, TabManager> allManagers = new HashMap<String, TabManager>();
  /**
   * Entries are added under manager-prefixed keys and stay until clear or onRemove.
   */
  private static final HashMap<String, TabItem> allItems = new HashMap<String, TabItem>();
  
  public static final TabItem setSelectedItemByGlobalName(String name, String tabName) {
    final TabManager manager = allManagers.get(name);
    // Returns null when no manager or tab matches that name.
    if (manager == null) return null;
    
    final TabItem item = manager.getTabItemByName(tabName);
    if (item == null) return null;
    
    manager.setSelectedItem(item);
    return manager.getSelectedItem();
  }

  private final String name;
  private final ArrayList<TabItem> items = new ArrayList<TabItem>();

  /**
   * invoke this to create the control.
   * @param name some globally unique name
   */
  public TabManager(String name) {
    this.name = name; 
    // A manager with the same name replaces the earlier one in the global map.
    allManagers.put(name, this);
  }

  public void add(final TabItem item, boolean isLast) {
    items.add(item);

    if (isLast) {
      item.addStyleName("last");
    }

    item.tab.addClickHandler(this);

    if (item.name != null) allItems.put(ns(item.name), item);
  }

  private final String ns(final String str) {
    // "main" with "x" gives "main-x"; an empty or null name maps to just the manager name.
    return (str == null || str.isEmpty()) ? name : (name + '-' + str);
  }
  
  public void clear() {
    // The local list is emptied and this manager's global allItems entries are dropped with it.
    removeGlobalItems();
    items.clear();
  }

  public void selectFirstTab() {
    if (!items.isEmpty()) {
      setSelectedItem(items.get(0));
    }
  }

  public final boolean isEmpty() {
    return this.items.isEmpty();
  }
  
  @Override
  public void onClick(ClickEvent event) {
    Object src = event.getSource();
    for (TabItem item : items) {
      // Exactly the clicked tab is selected and all the others are deselected; the event fires
      // only for the clicked tab.
      boolean selected = (src == item.tab);
      item.setSelected(selected, false);
      if (selected) {
        SelectionEvent.fire(this, item);
      }
    }
  }

  public TabItem getTabItemByName(final String name) {
    for (TabItem item : items) {
      // Throws NullPointerException if name is null.
      if (name.equals(item.name)) {
        return item;
      }
    }
    return null;
  }
  
  public void setSelectedItem(TabItem selected) {
    for (TabItem item : items)
      item.setSelected(item == selected, false);
  }

  public TabItem getSelectedItem() {
    for (TabItem i : items) {
      if (i.isSelected())
        return i;
    }

    return null;
  }

  /* Change handlers and events */

  @Override
  public HandlerRegistration addSelectionHandler(SelectionHandler<TabItem> handler) {
    return getHandlerManager().addHandler(SelectionEvent.getType(), handler);
  }

  public void fireEvent(GwtEvent<?> event) {
    // No handler manager means nobody has subscribed, so the event is dropped.
    if (handlerManager != null) {
      handlerManager.fireEvent(event);
    }
  }

  private HandlerManager handlerManager;

  /**
   * @return the handler manager, created on first use
   */
  public HandlerManager getHandlerManager() {
    if (this.handlerManager == null) {
      handlerManager = new HandlerManager(this);
    }
    return handlerManager;
  }
  
  public void onRemove() {
    // remember to clean up.. we're done
    removeGlobalItems();
    
    if (allManagers.get(name) == this) {
      allManagers.remove(name);
    }
  }

  private void removeGlobalItems() {
    for (TabItem item : items) {
      if (item.name != null && allItems.get(ns(item.name)) == item) {
        allItems.remove(ns(item.name));
      }
    }
  }
}
