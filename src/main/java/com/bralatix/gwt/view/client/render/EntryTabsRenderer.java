/*
 * Renders a tab strip. create builds an empty EntryTabs, and render appends a synthetic more tab
 * when any child view asks for one. It then renders all child views into the widget's tabs panel.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.controls.EntryTabs;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;

public final class EntryTabsRenderer extends ContainerRenderer<EntryTabs> {

  public EntryTabsRenderer() {
  }

  public final EntryTabs create(ViewRequest request,
                                ViewData view,
                                Panel container)
  {
    return new EntryTabs();
  }

  public final void render(EntryTabs tabsWidget,
                           ViewRequest request,
                           ViewData view,
                           Panel container)
  {
    // Add an extra "more" tab if any child view has the more property.
    ArrayList<ViewContent> views = view.getContent("views");
    // Without a views list, no more tab is considered, but renderChildren still runs.
    if(views != null) {
      boolean hasMore = false;
      // The loop stops at the first ViewData child whose more flag is true; other ViewContent
      // kinds are skipped.
      for(ViewContent childView : views) {
        if(childView instanceof ViewData) {
          ViewData childViewData = (ViewData) childView;
          if(childViewData.getPropertyBoolean("more", false)) {
            hasMore = true;
            break;
          }
        }
      }

      if(hasMore) {
        ViewData moreData = new ViewData("EntryTab");
        moreData.putProperty("name", "more");

        // The tab is added before renderChildren runs and goes after all existing children in the
        // list.
        views.add(moreData);
      }
    }

    renderChildren(request, view, tabsWidget.tabs);
  }
}
