/*
 * A panel whose element is any tag given by name, with child widgets placed directly inside that
 * element, plus static DOM helpers. The helpers test and toggle CSS classes, walk ancestors,
 * children and siblings, scroll the window to an element, and check inline visibility. The static
 * helpers work on any Element and need no ElementPanel instance.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.ComplexPanel;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;

public class ElementPanel
   extends ComplexPanel
   implements HasText, HasHTML {
   
   public ElementPanel(String tagname) {
      setElement(DOM.createElement(tagname));
   }
   
   @Override
   public void add(Widget w) {
      // Children are attached inside this panel's own element.
      super.add(w, getElement());
   }
   
   public void insert(Widget w, int beforeIndex) {
      // The final true asks the panel to insert the child's element into the DOM at that index
      // too.
      super.insert(w, getElement(), beforeIndex, true);
   }
   
   
   public String getText() {
      return DOM.getInnerText(getElement());
   }
   
   
   public void setText(String text) {
      // Null is written as an empty string.
      DOM.setInnerText(getElement(), (text != null) ? text : "");
   }
   
   public String getHTML() {
      return DOM.getInnerHTML(getElement());
   }
   
   public void setHTML(String html) {
      DOM.setInnerHTML(getElement(), html != null ? html : "");
   }

   public void toggleStyleName(final String styleName, final boolean on) {
      setStyleName(getElement(), styleName, on);
   }
   
   /**
    * Exposes UIObject's protected static class toggling for any widget.
    */
   public static final void toggleStyleName(final UIObject obj, final String styleName, final boolean on) {
      setStyleName(obj.getElement(), styleName, on);
   }
   
   public static final void toggleStyleName(final Element elem, final String styleName, final boolean on) {
      setStyleName(elem, styleName, on);
   }
   
   /**
    * Flips the class: adds it when absent and removes it when present.
    */
   public static final void toggleStyleName(final Element elem, final String styleName) {
      final boolean on = ElementPanel.hasStyleName(elem, styleName);
      toggleStyleName(elem, styleName, !on);
   }
   
   /**
    * Removal runs before the add, so a name given as both add and remove ends up present.
    */
   public static final void swapStyleNames(final Element elm, final String add, final String... remove) {
      for (final String r : remove) {
         elm.removeClassName(r);
      }
      elm.addClassName(add);
   }
   
   public static final String getStyleName(final Element elem) {
      return UIObject.getStyleName(elem);
   }
   
   /**
    * Splits the class attribute on single spaces and compares exactly and case-sensitively; a null
    * or empty attribute gives false.
    */
   public static final boolean hasStyleName(final Element elem, final String styleName) {
      final String allStyleNames = ElementPanel.getStyleName(elem);
      if (allStyleNames == null || allStyleNames.length() == 0) {
         return false;
      } else {
         final String[] all = allStyleNames.split(" ");
         for (final String a : all) {
            if (a.equals(styleName)) {
               return true;
            }
         }
         return false;
      }
   }
   
   /**
    * Checks direct children only, not deeper descendants; returns null when none matches.
    */
   public static final Element findChildByClassName(final Element parent, final String className) {
      Element cur = parent.getFirstChildElement();
      while (cur != null && !ElementPanel.hasStyleName(cur,className)) {
         cur = cur.getNextSiblingElement();
      }
      return cur;
   }
   
   /**
    * Starts at the parent, so elm itself is never a match; returns null at the document root.
    */
   public static final Element findParentByClassName(final Element elm, final String className) {
      Element parent = elm.getParentElement();
      while (parent != null && !ElementPanel.hasStyleName(parent,className)) {
         parent = parent.getParentElement();
      }
      return parent;
   }
   
   public static final Element findParentById(final Element elm, final String id) {
      Element parent = elm.getParentElement();
      while (parent != null && !id.equals(parent.getId())) {
         parent = parent.getParentElement();
      }
      return parent;
   }
   
   /**
    * The comparison ignores case, so "div" matches a tag reported as "DIV"; elm itself is skipped.
    */
   public static final Element getParentByTagName(final Element elm, final String tagName) {
      Element parent = elm.getParentElement();
      while (parent != null) {
         if (tagName.equalsIgnoreCase(parent.getTagName())) {
            return parent;
         } else {
            parent = parent.getParentElement();
         }
      }
      return null;
   }
   
   /**
    * previousSibling can be a text or comment node, not only an element.
    */
   public static final native Element getPreviousSiblingElement(final Element e) /*-{
      return e.previousSibling;
   }-*/;

   /**
    * lastChild can be a text or comment node, not only an element.
    */
   public static final native Element getLastChildElement(final Element e) /*-{
      return e.lastChild;
   }-*/;
   
   /**
    * Scrolls so the element's top sits paddingTop pixels below the window top, keeping the
    * horizontal scroll.
    */
   public static final void scrollToTopOfElement(Element elem, int paddingTop) {
      int top = elem.getAbsoluteTop();
      Window.scrollTo(Window.getScrollLeft(), top - paddingTop);
   }
   
   public static final void simpleScrollIntoView(Element elem) {
      simpleScrollIntoView(elem, 0);
   }
   
   /**
    * With height 200 and a window 800 tall, top moves by 200-800 = -600, so the element's bottom
    * meets the window bottom. An element taller than the window, say 1000, moves by 0 and its top
    * is aligned instead.
    */
   public static final void simpleScrollIntoView(Element elem, int extraHeight) {
      if (elem == null) { GWT.log("Warning: null Element supplied to simpleScrollIntoView", new NullPointerException("")); return; }
      int top = elem.getAbsoluteTop();
      int wintop = Window.getScrollTop();
      if (top < wintop) {
         // the top of the element is above the visible area
         Window.scrollTo(Window.getScrollLeft(), top);
      } else {
         // is the bottom off-screen?
         int winheight = Window.getClientHeight();
         int height = elem.getClientHeight()+extraHeight;
         if (top+height > wintop+winheight) {
            // we need to shift down by the amount off screen
            top += height-Math.max(height,winheight);
            Window.scrollTo(Window.getScrollLeft(), top);
         }
      }
   }
   
   /**
    * Includes elm itself and matches tag names ignoring case.
    */
   public static final boolean isOrIsInsideAnyTag(Element elm, String[] tagName) {
      while (elm != null) {
         if (matchesAny(elm.getTagName(), tagName)) {
            return true;
         } else {
            elm = elm.getParentElement();
         }
      }
      return false;
   }
   
   public static final boolean hasOrIsInsideClassName(final Element elm, final String className) {
      return hasOrIsInsideClassName(elm, className, null);
   }
   
   /**
    * Includes elm itself. The target class is tested before the stop class, so an element carrying
    * both returns true.
    */
   public static final boolean hasOrIsInsideClassName(Element elm, final String className, final String stopAtClassName) {
      while (elm != null) {
         if (elm.hasClassName(className)) {
            return true;
         } else if (stopAtClassName != null && elm.hasClassName(stopAtClassName)) {
            return false;
         } else {
            elm = elm.getParentElement();
         }
      }
      return false;
   }
   
   /**
    * Checks only inline display styles up the ancestor chain; stylesheet rules are not seen. A
    * null element counts as visible, which ends the recursion at the root.
    */
   public static final boolean isVisible(Element elm) {
      return elm == null ? true : !isDisplayNone(elm) && isVisible(elm.getParentElement());
   }
   
   private static final boolean isDisplayNone(Element elm) {
      return Style.Display.NONE.getCssName().equalsIgnoreCase(elm.getStyle().getDisplay());
   }
   
   /**
    * A null str matches nothing, since equalsIgnoreCase(null) is false.
    */
   public static final boolean matchesAny(final String str, final String[] others) {
      for (final String s : others) {
         if (s.equalsIgnoreCase(str)) {
            return true;
         }
      }
      return false;
   }
   
}
