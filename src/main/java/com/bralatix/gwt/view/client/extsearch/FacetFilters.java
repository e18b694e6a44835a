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
 * Bucket-region click handler registered with Global.events in the constructor and removed in
 * destroy.
 */
public class FacetFilters extends Composite implements ClickRegionHandler<BucketRegion>
{
  private FlowPanel container = new FlowPanel();
  private FacetDialogProxy dialog = new FacetDialogProxy();
  private NewFacetDisplay cur = null;
  /**
   * Keyed by facet field name; a duplicate name replaces the earlier map entry, but both widgets
   * stay in the container.
   */
  private HashMap<String, NewFacetDisplay> facets = new HashMap<String, NewFacetDisplay>();
  protected SearchBuilder builder = new SearchBuilder();
  private HandlerRegistration clickHandlerRegistration = null;

  public FacetFilters()
  {
    // Kept so that destroy can unregister; until then clicks on every bucket region reach onClick.
    clickHandlerRegistration = Global.events.addHandler(BucketRegion.events.CLICK, this);

    initWidget(container);

    // Closing the dialog clears the selected facet.
    dialog.addCloseHandler(new CloseHandler() {
      public void onClose(CloseEvent event)
      {
        setCurrentDisplay(null);
      }
    });
  }

  /**
   * Rebuilds the container and map from the view's "Facet" children, then hides the dialog.
   */
  public void render(ViewRequest request, ViewData view)
  {
    container.clear();
    facets.clear();

    ArrayList<ViewData> facetViews = view.getChildrenByName("Facet");
    for (ViewData facet : facetViews)
    {
      addFacet(facet);
    }

    hideDialog();
  }

  public void destroy()
  {
    hideDialog();
    facets.clear();
    cur = null;
    clickHandlerRegistration.removeHandler();
  }

  public void hideDialog()
  {
    dialog.hide();
  }

  private void addFacet(final ViewData view)
  {
    final NewFacetDisplay facet = new NewFacetDisplay(view);
    facets.put(facet.getFieldName(), facet);

    container.add(facet);

    // Deferred so that listeners receive the facet's element after it has been added; key is
    // passed as null.
    Scheduler.get().scheduleFinally(new Scheduler.ScheduledCommand()
    {
      public void execute()
      {
        JavaScriptObject args = convertViewToJavascript(null, facet.getElement(), facet.getFacet(), view);
        Proteus.fireEvent(Proteus.StandardEventType.FACET_RENDER, args);
      }
    });
  }

  /**
   * Deselects the previous display, then selects the new one; passing null only clears the
   * selection.
   */
  private void setCurrentDisplay(NewFacetDisplay display)
  {
    showCurrentSelected(false);
    cur = display;
    showCurrentSelected(true);
  }

  private void showCurrentSelected(boolean selected)
  {
    if (cur != null)
      cur.showSelected(selected);
  }

  public void onClick(ClickRegionEvent<BucketRegion> event)
  {
    BucketRegion region = event.getRegion();

    // A region with a "dialog" property toggles that dialog for the facet whose field name equals
    // the region key.
    String dialogName = region.getProperty("dialog");
    if (dialogName != null)
    {
      NewFacetDisplay facetDisplay = facets.get(region.getKey());
      setCurrentDisplay(facetDisplay);
      dialog.toggle(dialogName, facetDisplay.getView(), facetDisplay.getFacet(), facetDisplay.getElement().getFirstChildElement(), event.getTarget());
    }
    else
    {
      Element target = event.getTarget();

      // Compares the whole class attribute, so an element with "add" among other classes takes the
      // encoded-filter branch.
      if ("add".equals(target.getClassName()))
      {
        builder.addFilter(region);
        dialog.adjustArrow();
      }
      else
      {
        ViewEngine.extSearchNavigationForm.applyEncodedFilter(region.getEncodedFilter());
      }
    }

    // Marked handled in every branch.
    event.markHandled();
  }

  private final class NewFacetDisplay extends SimplePanel
  {
    private ViewData view;

    public NewFacetDisplay(ViewData view)
    {
      this.view = view;

      // Takes its style from the "class" property, falling back to "filter-container".
      setStyleName(view.getProperty("class", "filter-container"));

      String output = view.getOutput();
      if (output != null)
        getElement().setInnerHTML(output);
    }

    public ViewData getView()
    {
      return this.view;
    }

    public Facet getFacet()
    {
      return (Facet)view.getSingleContent("facet");
    }

    public String getFieldName()
    {
      return getFacet().getFieldName();
    }

    public void showSelected(boolean selected)
    {
      ElementPanel.toggleStyleName(getElement(), "selected", selected);
    }
  }

  /**
   * Copies every view property as a string, then adds "element", "facet" and "key" when they are
   * non-null. These are put after the properties, so a property named "key" is replaced when a key
   * is passed; for example, properties {label: "Size"} with key "k1" give {label: "Size", key:
   * "k1"}.
   */
  public final static JavaScriptObject convertViewToJavascript(String key, Element element, Facet facet, ViewData dialogView)
  {
    JSONObject obj = new JSONObject();

    for (String name : dialogView.getPropertyNames())
      obj.put(name, new JSONString(dialogView.getProperty(name)));

    if (element != null)
      obj.put("element", new JSONObject(element));
    if (facet != null)
      obj.put("facet", facet.toJSON());
    if (key != null)
      obj.put("key", new JSONString(key));

    return obj.getJavaScriptObject();
  }
}
