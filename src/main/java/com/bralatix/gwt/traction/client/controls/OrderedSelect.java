/*
 * Pairs a select box with up and down buttons. Button clicks reorder the selected options through
 * a MultiSelector built on the inherited select. Once makeHidden is called, every reorder writes
 * the selector's current value into a hidden form input and can also mark the page dirty.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Hidden;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.util.GwtUtil;

/** A select box plus up/down buttons to order selected items.
 *
 * @param <T> The type of items in the select box.
 */
public class OrderedSelect<T extends ViewContent> extends AbstractOrderedSelect implements ValueChangeHandler<String> {

    /**
     * The selector which allows items to be moved up and down.
     */
    public final MultiSelector<T> selector;

    /**
     * Stays null until makeHidden receives a non-null name. That is the only point where
     * onValueChange is registered, so onValueChange never sees a null field.
     */
    private Hidden hidden;
    private boolean makeDirty;

    public OrderedSelect(DisplayValuePairProvider<T> pair) {
        this.selector = new MultiSelector<T>(select, pair);
    }

    public void makeHidden(String hiddenInputName, boolean makeDirty) {
        if (hiddenInputName != null) {
            hidden = new Hidden(hiddenInputName);
            container.add(hidden);
            selector.addValueChangeHandler(this);
            this.makeDirty = makeDirty;
        }
    }

    /**
     * Has an effect only after makeHidden has registered the change handler, because only that
     * handler reads the flag.
     */
    public void setEnableMakeDirty(boolean enable) {
        this.makeDirty = enable;
    }

    @Override
    public void onValueChange(ValueChangeEvent<String> event) {
        hidden.setValue(event.getValue());
        if (makeDirty)
            GwtUtil.makeDirty();
    }

    @Override
    public void upClick(ClickEvent event) {
        selector.moveUp();
    }

    @Override
    public void downClick(ClickEvent event) {
        selector.moveDown();
    }
}
