/*
 * Draws a sparkline into an existing page element by handing the view's element id, data and
 * options to a jQuery sparkline plugin after the current event loop finishes.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class SparklineRenderer extends ViewRenderer
{
    public Widget render(ViewRequest request,
                         ViewData view,
                         Panel container)
    {
        final String id = view.getProperty("-id");
        final String data = view.getProperty("data");
        // Options default to "{}", which parses to an empty object, so the plugin then gets no
        // extra settings.
        final String options =  view.getProperty("options", "{}");

        // Deferring the call lets the caller place the element with this id in the document before
        // the plugin looks it up.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
        {
            public void execute()
            {
                SparklineRenderer.this.sparkline(id, data, options);
            }
        });

        // No widget is returned; the sparkline is drawn into markup that already exists.
        return null;
    }
    
    public native void sparkline(String id, String data, String options) /*-{
        $wnd.$($doc.getElementById(id)).sparkline(data, JSON.parse(options));
    }-*/;
}
