/*
 * Shows the facet summaries of an extended search and reacts to clicks on bucket regions. render
 * rebuilds one NewFacetDisplay per "Facet" child view, indexes each by field name and fires a
 * Proteus render event for each once the current code has finished. A click either opens the
 * dialog for the clicked facet, adds the region to the search builder, or applies the region's
 * encoded filter to the navigation form. The selected display is tracked in cur and cleared when a
 * dialog closes, and destroy unregisters the global click handler.
 */
package com.bralatix.gwt.view.client.extsearch;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.regions.client.BucketRegion;
import com.bralatix.gwt.regions.client.event.ClickRegionEvent;
import com.bralatix.gwt.regions.client.event.ClickRegionHandler;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * {@link Composite} that shows the facets of an extended search.
 * 
 */
public class FacetFilters extends Composite implements ClickRegionHandler<BucketRegion> {

    private FlowPanel container = new FlowPanel();
    private FacetDialogProxy dialog = new FacetDialogProxy();
    
    /**
     * The display currently marked as selected, or null. Only setCurrentDisplay changes it, which
     * keeps the selected style and this field in step.
     */
    private NewFacetDisplay cur = null;
    /**
     * Keyed by field name. A later facet with the same field name replaces the earlier entry here,
     * while both stay in the container.
     */
    private HashMap<String, NewFacetDisplay> facets = new HashMap<String, NewFacetDisplay>();
    
    protected SearchBuilder builder = new SearchBuilder();
    private HandlerRegistration clickHandlerRegistration = null;

    public FacetFilters() {
        // Listens on the global event bus rather than on this widget, so the registration stays
        // active until destroy removes it.
        clickHandlerRegistration = Global.events.addHandler(BucketRegion.events.CLICK, this);
        initWidget(container);


        // Clears the selected mark whenever either dialog closes, whether the user closes it or
        // hideDialog does.
        dialog.addCloseHandler(new CloseHandler() {
            public void onClose(CloseEvent event) {
                setCurrentDisplay(null);
            }
        });
    
    }

    /**
     * render the facets with the view and request data.
     * 
     * This method destroy all the facets in the FacetFilters
     * and create the new facets according to the view and request data.
     * 
     * @param request
     */
    public void render(ViewRequest request, ViewData view) {
        //Initialize the container and the facet map.
        container.clear();
        // Cleared so that lookups by region key only find displays from this render.
        facets.clear();
        
        //create the new Facet.  
        ArrayList<ViewData> facetViews = view.getChildrenByName("Facet"); //$NON-NLS-1$
        for(ViewData facet : facetViews) {
            addFacet(facet);
        }
        
        hideDialog();
    }

    /**
     * Destroy the FacetFilters: hide the dialog, drop the facets and remove
     * the click handler.
     *
     */

    public void destroy() {
        hideDialog();
        facets.clear();
        cur = null;
        clickHandlerRegistration.removeHandler();
    }

    /**
     * hide dialog
     */
    public void hideDialog() {
        dialog.hide();
    }
    
    /**
     * Create the new facet filter from the {@code viewdata}.
     * 
     * @param view
     */
    private void addFacet(final ViewData view) {
        final NewFacetDisplay facet = new NewFacetDisplay(view);
        facets.put(facet.getFieldName(), facet);
        container.add(facet);
        
        // scheduleFinally defers the event until the current code has finished, by which time the
        // display is in the container.
        Scheduler.get().scheduleFinally(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                final JavaScriptObject args = convertViewToJavascript(null, facet.getElement(), facet.getFacet(),
                        view);
                Proteus.fireEvent(Proteus.StandardEventType.FACET_RENDER, args);
            }
        });
        
    }

    /**
     * Set the currently selected facet display.
     * 
     * @param display
     */
    private void setCurrentDisplay(NewFacetDisplay display) {
        showCurrentSelected(false);
        cur = display;
        showCurrentSelected(true);
    }

    /**
     * Update the graphical representation of the display.
     * 
     * @param selected True to mark the current display as selected.
     *                 False to remove that.
     */
    private void showCurrentSelected(boolean selected) {
        if (cur != null) {
            cur.showSelected(selected);
        }
    }
    
 /*
  ********************************************************************************************************** 
  * 
  *                                       ClickRegionHandler
  * 
  **********************************************************************************************************
  */
    public void onClick(ClickRegionEvent<BucketRegion> event) {
        
        final BucketRegion region = event.getRegion();
        final String dialogName = region.getProperty("dialog");
        // A region with a dialog property opens the popup, and its key must be the field name of a
        // facet from the last render. The popup is placed against the display's first child
        // element and is toggled from the clicked element.
        if (dialogName != null) {
            final NewFacetDisplay facetDisplay = facets.get(region.getKey());
            setCurrentDisplay(facetDisplay);
            dialog.toggle(dialogName, facetDisplay.getView(), facetDisplay.getFacet(), facetDisplay.getElement()
                    .getFirstChildElement(), event.getTarget());
        }
        else {
            final Element target = event.getTarget();
            // In a region without a dialog property, a target whose class is exactly "add" adds
            // the region to the builder and repositions the dialog arrow; any other target applies
            // the filter at once.
            if ("add".equals(target.getClassName())) {
                builder.addFilter(region);
                dialog.adjustArrow();
            }
            else {
                ViewEngine.extSearchNavigationForm.applyEncodedFilter(region.getEncodedFilter());
            }

        }

        // Stops the click here so that outer handlers do not act on it as well.
        event.stopPropagation();


    }
    
 /*
  ********************************************************************************************************** 
  * 
  *                                       Local Class
  * 
  **********************************************************************************************************
  */
private final class NewFacetDisplay extends SimplePanel {

    private ViewData view;

    public NewFacetDisplay(ViewData view) {
        super();
        this.view = view;
        // The view's class property overrides the default filter-container style, and the view's
        // HTML output, when present, becomes the display's content.
        setStyleName(view.getProperty("class", "filter-container"));
        final String output = view.getOutput();
        if (output != null) {
            getElement().setInnerHTML(output);
        }
    }
    
    public ViewData getView() {
        return view;
    }

    public Facet getFacet() {
        return (Facet) view.getSingleContent("facet");
    }

    public String getFieldName() {
        return getFacet().getFieldName();
    }
    
    public void showSelected(boolean selected) {
        ElementPanel.toggleStyleName(getElement(), "selected", selected);
    }
}


/**
 * Builds the argument object for Proteus events: every property of dialogView as a string, plus
 * element, facet as JSON, and key, each added only when non-null. addFacet passes a null key with
 * the facet's own view, and the proxy passes the dialog name with the dialog's view. dialogView
 * itself must not be null, because its properties are always read.
 */
public static final JavaScriptObject convertViewToJavascript(String key, Element element, Facet facet, ViewData dialogView) {
    JSONObject obj = new JSONObject();
    for(String name : dialogView.getPropertyNames()) {
        obj.put(name, new JSONString(dialogView.getProperty(name)));
    }
    if (element != null) {
        obj.put("element", new JSONObject(element));
    }
    if (facet != null) {
        obj.put("facet", facet.toJSON());
    }
    if (key != null) {
        obj.put("key", new JSONString(key));
    }
    return obj.getJavaScriptObject();
}

}
