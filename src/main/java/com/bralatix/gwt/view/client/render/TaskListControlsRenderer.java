/*
 * Builds the task-list side box and keeps it in step with server messages. The constructor
 * subscribes each renderer instance to the global event bus; createControl and renderControl build
 * and fill the TaskListControls inside its side box, and onServerMessage forwards list events to
 * that same control.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.event.ServerMessageEvent;
import com.bralatix.gwt.traction.client.event.ServerMessageHandler;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.controls.ListEvent;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.controls.TaskListControls;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class TaskListControlsRenderer extends
        SideBoxWidgetRenderer<TaskListControls> implements ServerMessageHandler
{
    public TaskListControlsRenderer()
    {
        // The localised "Tasks" title and the section style name go to the side box base renderer.
        super(i18n.core.Tasks(), "sect-tasklist-controls");

        // Watch for Server Messages
        Global.events.addHandler(ServerMessageEvent.getType(), this);
    }

    public TaskListControls createControl(ViewRequest request,
                                          ViewData view,
                                          Panel container)
    {
        return new TaskListControls();
    }

    public void renderControl(SideBoxWidget<TaskListControls> box,
                              TaskListControls widget,
                              ViewRequest request,
                              ViewData view,
                              Panel container)
    {
        // The control gets the enclosing box as well as the request and view, so it can work with
        // its container.
        widget.render(box, request, view);
    }

    @SuppressWarnings("unchecked")
    public void onServerMessage(ServerMessageEvent event)
    {
        // A null result means the message is not a list event and is ignored.
        ListEvent listEvent = ListEvent.isListEvent(event);

        SideBoxWidget<TaskListControls> box = getWidget();
        // Messages can arrive before the box or its control exists, so both are checked before
        // forwarding.
        if (listEvent != null
            && box != null 
            && box.getMain() != null)
            box.getMain().handleListEvent(listEvent);
    }
}
