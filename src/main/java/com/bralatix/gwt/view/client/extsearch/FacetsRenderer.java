/*
 * Renders the extended-search filters as a side box whose main control is a FacetFilters. create
 * sets the control's builder as the box's controls. render runs the base rendering, then resets
 * that builder. renderControl passes the request and view to the control. destroyWidget destroys
 * the control after the base cleanup.
 */
package com.bralatix.gwt.view.client.extsearch;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.render.SideBoxWidgetRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Top level view renderer for the extended search facet filters, i.e., the
 * web control that displays the filters for an extended search.
 * 
 */
public final class FacetsRenderer extends SideBoxWidgetRenderer<FacetFilters> {
    public FacetsRenderer() {
        // Passes the localised title and "filters" to the base renderer.
        super(i18n.core.gwtctrl_extsearch_facet_filters_title(),"filters");
    }

    @Override
    public SideBoxWidget<FacetFilters> create(ViewRequest request, ViewData view, Panel container) {
        final SideBoxWidget<FacetFilters> ret = super.create(request, view, container);
        ret.setControls(ret.getMain().builder);
        return ret;
    }

    @Override
    public void render(SideBoxWidget<FacetFilters> box,ViewRequest request, ViewData view, Panel container) {
        super.render(box,request, view, container);
        // Runs after the base render, so the builder is cleared of any earlier state after each
        // render.
        box.getMain().builder.reset();
    }

    @Override
    public FacetFilters createControl(ViewRequest request,ViewData view, Panel container) {
        return new FacetFilters();
    }

    @Override
    public void renderControl(SideBoxWidget<FacetFilters> sidebox,FacetFilters box,
            ViewRequest request, ViewData view, Panel container) {
        box.render(request,view);
    }

    @Override
    public void destroyWidget(FacetFilters box) {
        super.destroyWidget(box);
        box.destroy();
    }

}
