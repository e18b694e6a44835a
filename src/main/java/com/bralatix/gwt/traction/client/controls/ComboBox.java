/*
 * Turns the pill box into a single-value combo box. The value-change handler checks emptiness on
 * each change: with a value present it selects that pill, hides and disables the suggest input,
 * and moves focus to a hidden extra text box that handles keys for the control. With no value it
 * restores the input. Each change also flips the empty/full style names and fires a SelectionEvent
 * carrying getValue(). Left/right movement and arrow-key region navigation are turned off.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.pillbox.client.Pill;
import com.bralatix.gwt.pillbox.client.PillBox;
import com.bralatix.gwt.regions.client.PillRegion;
import com.bralatix.gwt.regions.client.event.KeyPressRegionEvent;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.event.KeyActionEvent;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public class ComboBox<T, S extends TractionSuggestOracle<T>, B extends SimpleSuggestBox<T, S>> extends PillBox<T, S, B> implements HasSelectionHandlers<T> {

    /**
     * Takes focus while a pill is selected, so keys still reach the control while the suggest
     * input is disabled.
     */
    private final TextBox extraTextBox = new TextBox();

    private final ValueChangeHandler<String> inputToggle = new ValueChangeHandler<String>() {

        @Override
        public void onValueChange(ValueChangeEvent<String> event) {
            // The ignore flag is reset on every change and set again only while a value is
            // present.
            input.oracle.clearIgnorePendingSuggestionRequest();
            boolean isEmpty = isEmpty();
            if(!isEmpty) {
                selectOnlyElement();
                input.oracle.ignorePendingSuggestionRequest();
            }
            // The input is shown and enabled only when empty, and the two style names are always
            // opposite.
            list.setInputVisible(isEmpty);
            input.setEnabled(isEmpty);
            ElementPanel.toggleStyleName(ComboBox.this, "combobox-empty", isEmpty);
            ElementPanel.toggleStyleName(ComboBox.this, "combobox-full", !isEmpty);
            // Also fires when the value is cleared, in which case getValue() gives null.
            fireSelectionEvent();
        }
    };

    public ComboBox(B control, DisplayValuePairProvider<T> pair) {
        super(control, pair);
        this.addValueChangeHandler(inputToggle);
        addExtraTextBox();
        control.setActivityHandler(new SimpleSuggestBox.StyleActivityHandler(control.getElement()));
    }

    private void addExtraTextBox() {
        extraTextBox.setVisible(false);
        extraTextBox.setWidth("0px");
        extraTextBox.addStyleName("combobox-extra");
        list.addExtraTextBox(extraTextBox);
        extraTextBox.addKeyDownHandler(new KeyDownHandler() {

            public void onKeyDown(KeyDownEvent event) {
                int nativeKeyCode = event.getNativeKeyCode();
                // Backspace removes the pill and reopens the suggestion list. Tab keeps its
                // default so focus can leave. Enter and escape go to the suggest input as
                // KeyActionEvents. Every other key is blocked, so nothing can be typed into this
                // box.
                switch (nativeKeyCode) {
                    case KeyCodes.KEY_BACKSPACE:
                        delete(event);
                        break;
                    case KeyCodes.KEY_TAB:
                        break;
                    case KeyCodes.KEY_ENTER:
                    case KeyCodes.KEY_ESCAPE:
                        input.onKeyAction(new KeyActionEvent(nativeKeyCode));
                        break;
                    default:
                        event.preventDefault();
                        event.stopPropagation();
                        break;
                }
            }
        });
        // This pill box handles focus and blur for the extra box as it does for the input.
        extraTextBox.addFocusHandler(this);
        extraTextBox.addBlurHandler(this);
    }

    @Override
    public void setTabIndex(int index) {
        super.setTabIndex(index);
        // Puts the extra box at the same tab position as the control.
        extraTextBox.setTabIndex(index);
    }

    @Override
    public void addStyleName(UIObject container) {
        super.addStyleName(container);
        container.addStyleName("combobox");
    }

    @Override
    protected void left(DomEvent<?> event) {
        // Disabled
    }

    @Override
    protected void right(DomEvent<?> event) {
        // Disabled
    }

    @Override
    protected void delete(DomEvent<?> event) {
        // After removal the suggestion list is shown, so a replacement can be picked at once.
        super.delete(event);
        input.showSuggestionList();
    }

    @Override
    public void onClick(ClickEvent click) {
        // A click off the input on an empty box focuses the input. Any other click tries to select
        // the lone pill, which does nothing when empty.
        if (!isInputTarget(click) && isEmpty()) {
            moveInputToEndAndFocus();
        } else {
            selectOnlyElement();
        }
    }

    @Override
    public void onKeyPress(KeyPressRegionEvent<PillRegion> event) {
        boolean isArrowKey = false;
        PillRegion region = event.getRegion();
        // Arrow keys inside the div are dropped rather than passed to the superclass, so they
        // cannot move the selection.
        if (region.isInside(div)) {
            switch (event.getKeyCode()) {
                case KeyCodes.KEY_LEFT:
                case KeyCodes.KEY_UP:
                case KeyCodes.KEY_RIGHT:
                case KeyCodes.KEY_DOWN:
                // Safari arrow key codes
                case 63234:
                case 63235:
                    isArrowKey = true;
            }
        }
        if (!isArrowKey) {
            super.onKeyPress(event);
        }
    }

    private void selectOnlyElement() {
        // Selects index 0 and focuses the extra box, whose key handler then takes over.
        if (!isEmpty()) {
            list.setSelected(0, true);
            extraTextBox.setFocus(true);
        }
    }

    public T getValue() {
        // Returns null when getSingleSelected gives no pill.
        Pill<T> selected = selector.getSingleSelected();
        return selected != null ? selected.getObject() : null;
    }

    /**
     * Set value of control to specific value. Clear before entering value
     *
     * @param value will be controls value
     */
    public void setValue(T value) {
        // Clearing first replaces any existing pill, and a null value leaves the box empty.
        clear();
        if (value != null) {
            add(value);
            if (input.isSuggestionListShowing()) {
                input.hideSuggestionList();
            }
        }
    }

    public void fireSelectionEvent() {
        // A handler that throws is logged here instead of breaking the value-change handling that
        // called this.
        try {
            SelectionEvent.fire(this, getValue());
        } catch (Throwable t) {
            GwtUtil.logError(t, "Unexpected error encountered while firing selection event");
        }
    }

    @Override
    public HandlerRegistration addSelectionHandler(SelectionHandler<T> handler) {
        return addHandler(handler, SelectionEvent.getType());
    }

    public boolean isBlank() {
        // Typed text or an open suggestion list makes the box not blank, even with no value.
        return this.getValue() == null
                && this.input.getText().isEmpty()
                && !this.input.isSuggestionListShowing();
    }
}
