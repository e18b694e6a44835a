/*
 * Wraps a native label element whose text or HTML is set directly, and links it to a control
 * through the for attribute. Every setFor variant ends by setting that attribute. The element and
 * widget forms first make sure the target has an id.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;

/**
 * The HTML label element with setFor mutation methods
 */
public class HtmlLabel extends Widget implements HasText, HasHTML {

   public HtmlLabel() {
      super();
      setElement(Document.get().createLabelElement());
   }
   
   public HtmlLabel(final String text) {
      this();
      setText(text);
   }

   public String getHTML() {
      return getElement().getInnerHTML();
   }

   public void setHTML(final String html) {
      getElement().setInnerHTML(html);
   }

   @Override
   public String getText() {
      // Returns the rendered text only, while getHTML returns the markup.
      return getElement().getInnerText();
   }

   @Override
   public void setText(final String text) {
      getElement().setInnerText(text);
   }

   public void setFor(final UIObject target) {
      setFor(target.getElement());
   }

   public void setFor(final Element target) {
      setLabelFor(getElement(), target);
   }

   public void setFor(final String id) {
      getElement().setAttribute("for", id);
   }
   
   /**
    * A target without an id, null or empty, gets one from DOM.createUniqueId, and that id stays on
    * the target so later labels reuse it. A target that already has an id keeps it unchanged.
    */
   public static final void setLabelFor(final Element label, final Element target) {
      String id = target.getId();
      if (id == null || id.length() == 0) {
         id = DOM.createUniqueId();
         target.setId(id);
      }
      label.setAttribute("for", id);
   }
}
