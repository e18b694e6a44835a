package com.bralatix.gwt.view.client.render;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * A renderer which replaces the inner HTML of the element named by the "id"
 * property with the view's output.
 * 
 */
public class UpdateRenderer extends ViewRenderer {

    @Override
    public Widget render(ViewRequest request, ViewData view, Panel container) {

        String id = view.getProperty("id");
        String output = view.getOutput();

        // Both the id and the output must be present. A null output would otherwise clear the
        // element.
        if (id != null && output != null) {

            Element elm = DOM.getElementById(id);
            // If no element has this id, nothing happens, and no error is raised.
            if (elm != null) {
                elm.setInnerHTML(output);
            }
        }

        return null;
    }

}
