/*
 * Lets widgets be attached to DOM nodes anywhere inside a panel's HTML and still be adopted by
 * that panel. Each panel tags its root with a generated id and registers itself under that id
 * while loaded. The static helpers walk up from a given element to the nearest tagged ancestor to
 * find the owning panel. appendChild and insertBefore move the widget's element into place and
 * then adopt it; if no loaded panel is found, they do nothing.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.HashMap;

/**
 * An HTMLPanel that can manage widgets attached anywhere inside its
 * element.  Each panel gets a unique 'ext-#' id stored in its 'htp'
 * attribute, so widgets can find the enclosing panel from any
 * descendant element.
 */
public class ExtendedHTMLPanel extends HTMLPanel {
   /**
    * Stops at the first element, starting with container itself, that has a non-empty htp
    * attribute. If that panel is not currently loaded, it returns null rather than searching
    * higher.
    */
   public static final ExtendedHTMLPanel get(Element container) {
      if (container == null) {
         return null;
      } else {
         String htp = container.getAttribute("htp");
         return htp == null || htp.equals("") ? ExtendedHTMLPanel.get(container.getParentElement()) : panels.get(htp);
      }
   }
   
   /**
    * Only adopts the widget; the caller must already have placed its element inside the panel's
    * DOM.
    */
   public static final void manage(Widget child, Element container) {
      final ExtendedHTMLPanel p = ExtendedHTMLPanel.get(container);
      if (p != null) {
         p.manage(child);
      } else {
         System.err.println("This child is unmanageable. Couldn't find an ExtendedHTMLPanel.");
      }
   }
   
   /**
    * Casts the parent to ExtendedHTMLPanel; a widget with no parent is left alone.
    */
   public static final void unmanage(Widget child) {
      if (child.getParent() != null) {
         ((ExtendedHTMLPanel)child.getParent()).remove(child);
      }
   }
   
   public static final void insertBefore(Widget child, Element parent, Element nextSibling) {
      final ExtendedHTMLPanel p = ExtendedHTMLPanel.get(parent);
      if (p != null) {
         parent.insertBefore(child.getElement(), nextSibling);
         p.manage(child);
      }
   }
   
   public static final void appendChild(Widget child, Element parent) {
      final ExtendedHTMLPanel p = ExtendedHTMLPanel.get(parent);
      if (p != null) {
         parent.appendChild(child.getElement());
         p.manage(child);
      }
   }
   
   /**
    * Loaded panels keyed by htp id, filled in onLoad and emptied in onUnload, so only attached
    * panels can be found.
    */
   private final static HashMap<String,ExtendedHTMLPanel> panels = new HashMap<String,ExtendedHTMLPanel>();
   private static int extid = 0;
   private final String htp;

   /**
    * Ids count up from ext-0 across all panels, so each panel gets a distinct value.
    */
   private static String newId() {
      return "ext-" + ExtendedHTMLPanel.extid++;
   }
   
   public ExtendedHTMLPanel(final String html) {
      super(html);
      this.htp = ExtendedHTMLPanel.newId(); // this must be set before the next step
      getElement().setAttribute("htp", this.htp);
   }
   
   /**
    * Adds the widget to the child list and then adopts it, which makes this panel its parent; the
    * DOM is not changed here.
    */
   public void manage(Widget child) {
      getChildren().add(child);
      adopt(child);
   }
   
   @Override
   public void onLoad() {
      super.onLoad();
      panels.put(this.htp, this);
   }
   
   @Override
   public void onUnload() {
      super.onUnload();
      panels.remove(this.htp);
   }
   
   public String toString() {
      return "ExtendedHTMLPanel["+this.htp+"]";
   }
}
