/*
 * Renders a view as a text-area form placeholder by passing only the view data to the widget's
 * static render method.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.forms.client.TextAreaFormPlaceHolderWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class TextAreaFormPlaceHolderRenderer extends
        ViewRenderer<TextAreaFormPlaceHolderWidget> {

    @Override
    public final TextAreaFormPlaceHolderWidget render(ViewRequest request,
            ViewData view, Panel container) {
        
        // The request and container are unused, so the widget's content depends only on the view
        // data.
        return TextAreaFormPlaceHolderWidget.render(view);
    }

}
