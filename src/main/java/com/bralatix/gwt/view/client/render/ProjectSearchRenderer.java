/*
 * Renders the project search side box, titled with the localized search dialog title and given the
 * DOM id "sect-search-space". Each box gets a new ProjectSearchBox when it is created. Each render
 * only resets that box and reads no view properties.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.controls.ProjectSearchBox;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class ProjectSearchRenderer extends SideBoxWidgetRenderer<ProjectSearchBox> {
  public ProjectSearchRenderer() {
    super(i18n.core.gwtctrl_project_search_dialog_title(), "sect-search-space");
  }

  @Override
  public ProjectSearchBox createControl(ViewRequest request, ViewData view, Panel container) {
    return new ProjectSearchBox();
  }

  @Override
  public void renderControl(SideBoxWidget<ProjectSearchBox> box, ProjectSearchBox projectsearch, ViewRequest request, ViewData view, Panel container) {
    projectsearch.reset();
  }
}
