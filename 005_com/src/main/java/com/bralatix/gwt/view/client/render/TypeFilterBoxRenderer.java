/*
 * Creates a new TypeFilterBox in create and fills it from the view data in render. Neither step
 * uses the request or the container.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.TypeFilterBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Renders the TypeFilterBox control
 * 
 */
public class TypeFilterBoxRenderer extends ContainerRenderer<TypeFilterBox> {

    @Override
    public TypeFilterBox create(ViewRequest request, ViewData view,
            Panel container) {
        return new TypeFilterBox();
    }

    @Override
    public void render(TypeFilterBox filter, ViewRequest request,
            ViewData view, Panel container) {
        filter.render(view);
    }

}
