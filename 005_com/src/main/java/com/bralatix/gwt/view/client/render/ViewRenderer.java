package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;

/**
 * View-specific rendering engine.
 * 
 * @param <T> - generics for targetting a specific widget produced by this
 *            renderer.
 * 
 */
public abstract class ViewRenderer<T extends Widget> {

    /**
     * Return true if this renderer is persistent. Persistent renderers won't be
     * removed when the view itself is removed. They will be called with the
     * current view on every transition into other views.
     * 
     * @return return true if this renderer is persistent
     */
    public boolean isPersistent() {
        // Returns false by default, so the renderer is dropped when its view is removed.
        return false;
    }

    /**
     * Return true to keep this content even when the parent container is
     * detached form the DOM.
     * 
     * @return return true if this render is "permenent", false otherwise
     */
    public boolean isPermanent() {
        // Returns false by default, so the content goes away when its container is detached.
        return false;
    }

    /**
     * Return true to retain this render in the view.
     * 
     * @param view the new view to transition into
     * @return true if this renderer should remain in the view, false otherwise
     */
    public boolean isRetained(ViewData view) {
        // Returns false by default, so the renderer is not kept across a transition.
        return false;
    }

    /**
     * Destroy/cleanup the renderers widget. This is invoked to allow the
     * renderer to remove anything it has put in place before leaving the view.
     * By default, nothing is done; the renderer can elect to do additional
     * work to undo changes.
     * 
     * @param widget - the widget produced by our render call
     */
    public void destroy(T widget) {

    }

    /**
     * Render method for the given view. Returns the final rendered Widget for
     * management.
     * 
     * @param request the basic request data
     * @param view the view to render
     * @param container the container panel to render to
     * @return a widget if rendered
     */
    public abstract T render(ViewRequest request, ViewData view, Panel container);

    /**
     * Default rendering of child views. This will perform the rendering of the
     * views whose name tag is "views".
     * 
     * @param request the view request
     * @param view the current view
     * @param container the container to add child views to
     */
    public void renderChildren(ViewRequest request, ViewData view, Panel container) {
        // Child views are looked up under the "views" key.
        renderChildren("views", request, view, container);
    }

    /**
     * Render the children of the given "tag" @see{ViewData}.
     * 
     * @param request the view request
     * @param view the view to render (or a subset of the views underneath)
     * @param container the container to add the view to. If a target is
     * specified by the child, it will be provided instead of this specified
     * container
     */
    public void renderChildren(String key, ViewRequest request, ViewData view, Panel container) {
        // This overload passes false for hideContainerIfEmpty.
        renderChildren(key, request, view, container, false);
    }

    /**
     * Render the children of the given "tag" @see{ViewData}.
     * 
     * @param request request the view request
     * @param view the view to render (or a subset of the views underneath)
     * @param container the container to add the view to. If a target is
     * specified by the child, it will be provided instead of this specified
     * container
     * @param hideContainerIfEmpty not used by this implementation
     */
    public void renderChildren(
            String key,
            ViewRequest request,
            ViewData view,
            Panel container,
            boolean hideContainerIfEmpty) {

        // A null list means there are no children under this key, and nothing is rendered.
        ArrayList<ViewContent> views = view.getContent(key);

        if (views != null) {

            for (ViewContent content : views) {

                // Every entry under the key is assumed to be ViewData. Any other ViewContent
                // throws ClassCastException.
                ViewData child = (ViewData) content;
                // Children are rendered in list order into the same container, each through the
                // engine's full renderView path.
                ViewEngine.renderView(request, child, container, null);

            }
        }
    }

    /**
     * Helper method to apply the "class" property for the given UIObject with
     * the given view.
     * 
     * @param obj - the UIObject to set the class on
     * @param view - the ViewData which contains the class property
     */
    protected void applyClassProperty(UIObject obj, ViewData view) {
        String className = view.getProperty("class", null);
        if (className != null) {
            // setStyleName replaces every existing style name on the object with this one, rather
            // than adding to them.
            obj.setStyleName(className);
        }
    }

}
