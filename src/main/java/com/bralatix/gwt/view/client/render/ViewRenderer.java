package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.SideBoxState;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.controls.SideBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;

/**
 * Renders a ViewData into a widget inside a containing panel.
 */
public abstract class ViewRenderer<T extends Widget> {

   /** applies the "collapse" and "collapsed" view properties to a side box */
   protected void applyCollapse(SideBox box, ViewData view) {

      // let's see if this box should be able to be collapsed
      boolean collapse = view.getPropertyBoolean("collapse", false);
      box.setCollapseVisible(collapse);

      // look for persistent state on each box, indexed by id,
      // using the "collapsed" property as the default
      boolean collapsed = view.getPropertyBoolean("collapsed", false);
      // Saved state is keyed by element id, so boxes sharing an id share one collapsed state; the
      // "collapsed" property only applies when nothing is saved.
      collapsed = SideBoxState.isCollapsed(box.getElement().getId(), collapsed);

      box.setCollapsed(collapsed);

   }

   /**
    * Called to destroy anything that needs to be destroyed
    * 
    * @param widget
    */
   public void destroy(T widget) {
   };

   /**
    * returns false by default
    */
   public boolean isPermanent() {
      return false;
   }

   /**
    * returns false by default
    */
   public boolean isRetained(ViewData view) {
      return false;
   }

   /**
    * returns false by default
    */
   public boolean isPersistent() {
      return false;
   }

   /**
    * Builds the widget for the view; implementations may add to the panel directly and return
    * null.
    */
   public abstract T render(ViewRequest request, ViewData view, Panel containingPanel);

   /** same as renderChildren */
   public void renderChildren(String propertyName, ViewRequest request, ViewData view, Panel containerPanel) {
      renderChildren(propertyName, request, view, containerPanel, false);
   }

   /** same as renderChildren */
   public void renderChildren(ViewRequest request, ViewData view, Panel containerPanel) {
      // Child views are read from the "views" property by default.
      renderChildren("views", request, view, containerPanel);
   }

   /**
    * The deleteIfEmpty flag is accepted but has no effect in this method; a null child list
    * renders nothing.
    */
   public void renderChildren(String propertyName, ViewRequest request, ViewData view, Panel containerPanel, boolean deleteIfEmpty) {
      ArrayList<ViewContent> views = view.getContent(propertyName);
      if (views != null) {
         for (ViewContent childView : views) {
            // Each child is assumed to be ViewData; any other ViewContent throws a
            // ClassCastException.
            ViewData vd = (ViewData) childView;
            ViewEngine.renderView(request, vd, containerPanel, null);
         }
      }
   }

   /**
    * Replaces all existing style names on the object, not just adding to them; without a "class"
    * property the styles are left as they are.
    */
   protected void applyClassProperty(UIObject obj, ViewData view) {
      String styles = view.getProperty("class", null);
      if (styles != null)
         obj.setStyleName(styles);
   }

}
