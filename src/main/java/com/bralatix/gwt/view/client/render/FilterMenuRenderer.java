/*
 * Builds a FilterMenu widget and, when rendered, hands it the view's include and exclude group
 * properties; the request and container arguments are not used.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.FilterMenu;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class FilterMenuRenderer extends PersistentRenderer<FilterMenu> {

  @Override
  public FilterMenu create(ViewRequest request,
                           ViewData view,
                           Panel container)
  {
    // The new menu starts with no groups; render supplies them afterwards.
    return new FilterMenu();
  }

  @Override
  public void render(FilterMenu widget,
                     ViewRequest request,
                     ViewData view,
                     Panel container)
  {
    // Both values are read from the raw property map. Absent keys give null.
    widget.setGroups(view.getProperties().get("groups_include"),
                     view.getProperties().get("groups_exclude"));}

}
