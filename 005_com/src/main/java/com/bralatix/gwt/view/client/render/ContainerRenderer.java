/*
 * Base for renderers whose widget holds child views. Child lists live in the view data under a
 * content key, views by default. Each key gets its own ChildManager, created on the first
 * renderChildren call for that key and reused afterwards. A view's clear and update properties
 * decide whether the manager clears, updates or syncs its children. renderTabs turns the views
 * children into tab items. destroy tears down every manager before the base class destroys the
 * widget.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.controls.TabItem;
import com.bralatix.gwt.view.client.controls.TabbedWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Renders a container of child widgets.
 */
public abstract class ContainerRenderer<T extends Widget> extends PersistentRenderer<T> {

  /**
   * Keyed by content key; a manager stays bound to the container passed on its first use, even if
   * later calls pass a different container.
   */
  protected HashMap<String, ChildManager> managers = new HashMap<String, ChildManager>();

  protected boolean hasChildren(ViewData view) {
    return hasChildren("views", view);
  }

  /**
   * False both when the key has no content list and when the list is empty.
   */
  protected boolean hasChildren(String key, ViewData view) {
    ArrayList<ViewContent> views = view.getContent(key);
    if(views != null && !views.isEmpty())
      return true;

    return false;
  }

  @Override
  public void renderChildren(ViewRequest request,
                             ViewData view,
                             Panel container)
  {
    renderChildren("views", request, view, container);
  }

  @Override
  public void renderChildren(String key,
                             ViewRequest request,
                             ViewData view,
                             Panel container)
  {
    renderChildren(key, request, view, container, false);
  }

  @Override
  public void renderChildren(String key,
                             ViewRequest request,
                             ViewData view,
                             Panel container,
                             boolean hideContainerIfEmpty)
  {
    // Lazy creation means a key's children survive across renders until destroy.
    ChildManager manager = managers.get(key);
    if(manager == null) {
      manager = new ChildManager(container);
      managers.put(key, manager);
    }

    ArrayList<ViewContent> views = view.getContent(key);

    // clear defaults to true, so children are cleared on every render unless the view sets clear
    // to false.
    if(view.getPropertyBoolean("clear", true))
      manager.clear(views);

    // update, default false, picks an in-place update; otherwise sync runs and honours
    // hideContainerIfEmpty.
    if(view.getPropertyBoolean("update", false))
      manager.update(request, views);
    else
      manager.sync(request, views, hideContainerIfEmpty);
  }

  /**
   * Works from the manager under views; if nothing has been rendered there yet, it returns without
   * adding any tab.
   */
  public void renderTabs(String key, TabbedWidget widget) {
    ChildManager childman = managers.get("views");
    if(childman == null)
      return;

    int sz = childman.children.size();
    for(int i = 0; i < sz; ++i) {
      ChildManager.ViewWidget vw = childman.children.get(i);

      // Label defaults to the literal tab; tabName and selected are optional per child.
      String tab = vw.view.getProperty("tab", "tab");

      TabItem item = new TabItem(tab, vw.widget);
      item.name = vw.view.getProperty("tabName", null);
      item.setSelected(vw.view.getPropertyBoolean("selected", false), true);

      // The second argument is true only for the last item; with three children only index 2 gets
      // true.
      widget.add(item, i == sz - 1);
    }
  }

  @Override
  public void destroy(T widget) {
    // Children are destroyed first, while the widget still exists, and the map is then emptied so
    // a later render starts with fresh managers.
    destroyChildren();
    super.destroy(widget);
  }

  private void destroyChildren() {
    java.util.Collection<ChildManager> children = managers.values();

    for (ChildManager manager: children)
      manager.destroy();

    managers.clear();
  }

}
