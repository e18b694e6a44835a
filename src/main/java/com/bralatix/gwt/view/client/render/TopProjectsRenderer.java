/*
 * Builds a side box listing top projects, handing the localized Projects label and "sect-projects"
 * to the SideBoxWidgetRenderer base. createControl supplies a fresh TopProjects widget.
 * renderControl then receives the box and the widget, sets the visibility of the box's action
 * control from the view's action property, and lets the widget fill itself from the view.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.controls.TopProjects;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class TopProjectsRenderer extends SideBoxWidgetRenderer<TopProjects> {

    public TopProjectsRenderer() {
        super(i18n.core.Projects(), "sect-projects");
    }

    @Override
    public TopProjects createControl(ViewRequest request, ViewData view, Panel container) {
        return new TopProjects();
    }

    @Override
    public String getContentClassName() {
        // No content class name is supplied for this box.
        return null;
    }

    @Override
    public void renderControl(
            SideBoxWidget<TopProjects> box,
            TopProjects widget,
            ViewRequest request,
            ViewData view,
            Panel container) {

        String action = view.getProperty("action", null);
        // When the action property is absent, the action control keeps its current visibility.
        if (action != null) {
            box.action.setVisible(NativeTypeConversion.string2boolean(action, false));
        }

        // The project list comes entirely from the widget reading the view data.
        widget.render(view);
    }
}
