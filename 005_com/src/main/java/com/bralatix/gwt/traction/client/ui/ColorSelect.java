/*
 * A drop-down menu for choosing one value from a list of named colors. Each addItem creates a menu
 * entry in a popup panel, and that entry's command sets the value and fires a ValueChangeEvent.
 * Values are matched with LabelName.PARSING_COMPARATOR. The selected item's "menu-color-…" class
 * and text are shown on the opener.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.HasName;
import com.google.gwt.user.client.ui.HasValue;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.i18n;

import java.util.ArrayList;

public class ColorSelect
   extends TractionMenuOpener
   implements HasValue<String>, HasName
{
   /**
    * Blank display text is replaced by the localized "none" label.
    */
   private static final class Item {
      String text;
      String value;
      
      Item(String text, String value) {
         if ("".equals(text)) {
            text = i18n.core.none_option();
         }
         this.text = text;
         this.value = value;
      }
      
      boolean matches(String value) {
         return LabelName.PARSING_COMPARATOR.compare(this.value, value) == 0;
      }
      
      /**
       * Takes the part after the last colon, so "tag:red" gives "color-red"; a value with no colon
       * is used whole.
       */
      String getClassName() {
         final int colon = this.value.lastIndexOf(':');
         return "color-"+(colon>=0?this.value.substring(colon+1):this.value);
      }
   }
   
   private TractionMenuPanel panel = new TractionMenuPanel(true, false);
   private String name;
   
   /**
    * Null when nothing is selected or the last setValue found no match.
    */
   private Item selected = null;
   
   private final ArrayList<Item> items = new ArrayList<Item>();
   
   public ColorSelect() {
      super("<b></b>");
      addStyleName("menu");
      addStyleName("menu-color");
      panel.setPosition(TractionMenuPanel.Position.DOWN_RIGHT);
      panel.addStyleName("menu-popup-color");
      setPanel(panel);
   }
   
   public void addItem(String text, final String value) {
      final Item item = new Item(text, value);
      this.items.add(item);
      
      // Using the current item count as the index appends the entry at the end, keeping menu order
      // equal to the order of items.
      this.panel.addItem(panel.getItemCount(), item.getClassName(), item.text, new Command() {
         @Override
         public void execute() {
            // Menu picks always fire change events, unlike setValue(String).
            ColorSelect.this.setValue(value, true);
         }
      });
   }
   
   /**
    * Returns the first match in insertion order, so a later duplicate value is never selected.
    */
   private Item findItem(String value) {
      for (Item item : items) {
         if (item.matches(value)) {
            return item;
         }
      }
      return null;
   }
   
   public String getName() {
      return name;
   }
   
   public void setName(String name) {
      this.name = name;
   }
   
   public String getValue() {
      return selected != null ? selected.value : null;
   }

   public void setValue(String value) {
      setValue(value, false);
   }

   /**
    * Clears the old item's style before the lookup. An unmatched value leaves nothing selected and
    * getValue null, but the opener keeps its previous text, and the event still fires, with null.
    */
   public void setValue(String value, boolean fireEvents) {
      toggleStyleForItem(selected, false);
      selected = findItem(value);
      if (selected != null) {
         toggleStyleForItem(selected, true);
         setHTML("<b></b>"+selected.text);
      }
      
      if (fireEvents) {
         ValueChangeEvent.fire(this, getValue());
      }
   }

   public HandlerRegistration addValueChangeHandler(
         ValueChangeHandler<String> handler) {
      return addHandler(handler, ValueChangeEvent.getType());
   }
   
   private void toggleStyleForItem(Item item, boolean on) {
      if (item != null) {
         ElementPanel.toggleStyleName(this, "menu-"+item.getClassName(), on);
      }
   }
   
   
}
