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

/**
 * Replacement for ListBox widget in cases where we want to map color preview images to the different options.
 *
 * Options should have value in the format "blah:colorname" where colorname matches the css suffix used for
 * the color preview for the item:  .menu-color-colorname b{ background-color: ... }
 */
public class ColorSelect extends TractionMenuOpener implements HasValue<String>, HasName {

    /**
     * One menu option. The value's last colon-separated part picks the color CSS class.
     */
    private static final class Item{
        String text;
        String value;

        Item(String text, String value){
            // Empty text is shown as the localized none option; null text is kept as is.
            if("".equals(text)) text = i18n.core.none_option(); // replace blank text with "None"
            this.text = text;
            this.value = value;
        }

        boolean matches(String value){
            // Matching goes through the label comparator, not String.equals, so values the
            // comparator treats as equal select the same item.
            return LabelName.PARSING_COMPARATOR.compare(this.value, value) == 0;
        }

        String getClassName(){
            // lastIndexOf keeps only the part after the final colon: "a:b:red" gives "color-red",
            // and a value with no colon gives "color-" plus the whole value.
            int colon = this.value.lastIndexOf(":");
            return "color-"+(colon >= 0? this.value.substring(colon+1) : this.value);
        }
    }


    private TractionMenuPanel panel = new TractionMenuPanel(true, false);

    private String name;
    private Item selected = null;

    private final ArrayList<Item> items = new ArrayList<Item>();


    public ColorSelect(){
        super("<b></b>");

        addStyleName("menu");
        addStyleName("menu-color");

        panel.setPosition(TractionMenuPanel.Position.DOWN_RIGHT);
        panel.addStyleName("menu-popup-color");

        setPanel(panel);
    }

    public void addItem(final String text, final String value){
        final Item item = new Item(text,value);
        items.add(item);

        // Items are appended at the end, so menu order follows the order of addItem calls.
        // Choosing an item fires a value change event.
        panel.addItem(panel.getItemCount(), item.getClassName(), item.text, new Command(){
            @Override public void execute() {
                setValue(value, true);
            }
        });
    }

    /**
     * Returns the first matching item, so with duplicate values later items are never selected.
     * Returns null on no match.
     */
    private Item findItem(String value){
        for(Item item : items){
            if(item.matches(value)) return item;
        }
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return selected != null ? selected.value : null;
    }

    @Override
    public void setValue(String value) {
        setValue(value, false);
    }

    @Override
    public void setValue(String value, boolean fireEvents) {
        // The old item's highlight must be removed before selected is overwritten, or it would be
        // lost and stay styled.
        toggleStyleForItem(selected, false); // selected is old value at this point, remove it from menu

        selected = findItem(value); // selected is now new value

        // An unknown value leaves nothing selected, but the button still shows the previous text.
        if(selected != null) {
            toggleStyleForItem(selected, true); // mark selected in menu
            setHTML("<b></b>"+selected.text); // display selection
        }

        // Fires even when the new value is null or unchanged.
        if(fireEvents) ValueChangeEvent.fire(this, getValue());
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    private void toggleStyleForItem(Item item, boolean on){
        // Yields "menu-color-<name>" on the widget itself, the class used to preview the chosen
        // color.
        if(item != null) ElementPanel.toggleStyleName(this, "menu-"+item.getClassName(), on);
    }

}
