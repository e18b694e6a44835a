package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * <p>Renderer for a container that looks like a sidebox and would fit just as well into
 * the sidebar.</p>
 * <p>
 * Derived classes implement {@link #createControl(ViewRequest, ViewData, Panel)} and 
 * {@link #renderControl(SideBoxWidget, Widget, ViewRequest, ViewData, Panel)}
 * to create and render the main widget.
 * </p>
 * <p>
 * If a control is known to be very custom, deriving directly from {@link ContainerRenderer}
 * may be warranted, which is why this is an abstract renderer.
 * </p>
 */
public abstract class SideBoxWidgetRenderer <T extends Widget> extends ContainerRenderer<SideBoxWidget<T>> {
  protected String title;
  protected String id;

  /**
   * Construct renderer.
   * @param title default title, used when the view has no "title" property.
   *   It is set as HTML; an empty title hides the title element.
   * @param id the DOM id of the box
   */
  public SideBoxWidgetRenderer(String title, String id) {
    this.title = title;
    this.id = id;
  }

  
  @Override
  public SideBoxWidget<T> create(ViewRequest request, ViewData view, Panel container) {
    SideBoxWidget<T> ret = new SideBoxWidget<T>(getContentClassName());
    DOM.setElementProperty(ret.getElement(), "id", id);
    String t = view.getProperty("title", title);
    // A null or empty title hides the title element instead of leaving an empty header.
    if (t != null && t.length() != 0) {
      ret.title.getElement().setInnerHTML(t);
      ret.title.setVisible(true);
    } else {
      ret.title.setVisible(false);
    }
    applyCollapse(ret, view);
    // The main control is created once here; render() only updates it.
    ret.setMain(createControl(request, view, container));
    return ret;
  }
  
  public String getContentClassName() {
    return "content clear";
  }
  
  @Override
  public void render(SideBoxWidget<T> box, ViewRequest request, ViewData view, Panel container) {
    renderControl(box, box.getMain(), request, view, container);
  }
  
  /**
   * Create the main control - called during {@link #create(ViewRequest, ViewData, Panel)}.
   */
  public abstract T createControl(ViewRequest request, ViewData view, Panel container);
  
  /**
   * Render the main control
   * @param box The outer container
   * @param control the main control
   */
  public abstract void renderControl(SideBoxWidget<T> box, T control, ViewRequest request, ViewData view, Panel container);

  /**
   * Overridden to call {@link #destroyWidget(Widget)} for the main
   * widget. Always call the super.destroy()
   */
  @Override
  public void destroy(SideBoxWidget<T> box) {
    super.destroy(box);
    // The main control is destroyed after the box itself.
    destroyWidget(box.getMain());
  }
  
  /**
   * Hook method called to clear state. Called from {@link SideBoxWidgetRenderer#destroy(SideBoxWidget)}.
   * @param widget the main control
   */
  public void destroyWidget(T widget) {
  }
}
