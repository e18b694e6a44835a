/*
 * Wraps a UTC date box with a "milestone" link so a due date can either hold its own value or
 * follow a milestone date passed in through setBoundValue. While bound, the date box shows the
 * milestone date but getValue reports null, so listeners see no own value. Programmatic changes go
 * through the private three-argument setValue, which updates the binding flag and its style,
 * writes the date box without its events, and optionally fires this widget's own change event.
 * Editing the date or its text unbinds through onChooseCustomDateValue, and clicking the link
 * flips the binding through toggleBind.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.datepicker.client.DateBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.tractionsoftware.gwt.user.client.ui.UTCDateBox;

public final class DueDateBox extends Composite implements HasValueChangeHandlers<Long> {

    /**
     * Inner date box that holds the shown date, which is the milestone date while bound.
     */
    private final UTCDateBox datebox;
    private final Anchor toggle;
    /**
     * Milestone date from setBoundValue; null hides the toggle link.
     */
    private Long bound;

    public static final DueDateBox getInstance (DateTimeFormat format) {
        return new DueDateBox(new UTCDateBox(format));
    }
    
    /**
     * True while the control follows bound; getValue then returns null and the root element
     * carries the duedatebox-bound style.
     */
    private boolean isBound = false;

    public DueDateBox (UTCDateBox utcDateBox) {
        final FlowPanel panel = new FlowPanel();
        
        // we notify when the datebox's value changes
        this.datebox = utcDateBox;
        // Any change of the UTC value counts as the user picking their own date and drops the
        // binding.
        datebox.addValueChangeHandler(getCustomDateChoiceHandler());

        DateBox wrappedDateBox = datebox.getDateBox();
        // When the wrapped DateBox is available, its text box is watched too, so a text edit made
        // while bound or empty also unbinds and notifies.
        if (wrappedDateBox != null) wrappedDateBox.getTextBox().addValueChangeHandler(getCustomRawDateChoiceHandler());
        panel.add(datebox);

        // Toggle binding the value to the milestone
        toggle = new Anchor("<i></i><span>milestone</span>", true);
        toggle.addClickHandler(getBindToggleClickHandler());
        // Hidden until setBoundValue receives a non-null milestone date.
        toggle.setVisible(false);
        panel.add(toggle);
        panel.setStyleName("duedatebox");
        
        initWidget(panel);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.gwt.event.logical.shared.HasValueChangeHandlers#addValueChangeHandler(com.google.gwt.event.logical.shared.ValueChangeHandler)
     */
    @Override
    public final HandlerRegistration addValueChangeHandler(ValueChangeHandler<Long> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    public final Long getValue() {
        // Bound means "use the milestone", so the shown date is not reported as this field's own
        // value.
        if (isBound) return null;
        return datebox.getValue();
    }

    /**
     * Set the tabindex for the date part of this control.
     * 
     * @param tabIndex
     */
    public final void setTabIndex (int tabIndex) {
        datebox.setTabIndex(tabIndex);
    }

    /**
     * Sets the number of characters shown in the date box.
     * 
     * @param size
     */
    public final void setVisibleLength(int size) {
        datebox.setVisibleLength(size);
    }

    /**
     * Hook up the milestone due date to a value. A binding is only made if not already set.
     * 
     * @param newBoundValue Milestone due date long value
     */
    public final void setBoundValue(Long newBoundValue) {
        // Show toggle if bound, otherwise hide it
        bound = newBoundValue;
        toggle.setVisible(newBoundValue != null);

        // With no own value (empty, or already bound), the control binds to the new milestone date
        // and fires. For example, if it is bound to X and then given Y, getValue is null, so the
        // box switches to Y and an event with null fires. A date the user chose is left untouched,
        // and a null milestone only clears the box if it is currently bound.
        if (bound != null) {
            // Set if undefined
            Long value = getValue();
            if (value == null) {
                setValue(bound, true, true);
            }

        } else if (isBound) {
            // Unset if no milestone is passed in, and currently bound
            setValue(null, false, true);
        }
    }

    /**
     * Null means no own value: if bound, the milestone date is redisplayed and the binding kept;
     * otherwise the box is cleared. Any non-null value becomes a custom date and unbinds. For
     * example, if bound to X, setValue(null, true) keeps showing X and fires with null.
     */
    public final void setValue (Long value, boolean fireEvents) {
        // If value is null, set bound if bound
        if (value == null) {
            if (isBound) setValue(bound, true, fireEvents);
            else setValue(null, false, fireEvents);

        } else {
            setValue(value, false, fireEvents);
        }
    }

    private final ValueChangeHandler<Long> getCustomDateChoiceHandler () {
        return new ValueChangeHandler<Long>() {

            /* (non-Javadoc)
             * @see com.google.gwt.event.logical.shared.ValueChangeHandler#onValueChange(com.google.gwt.event.logical.shared.ValueChangeEvent)
             */
            public final void onValueChange(ValueChangeEvent<Long> event) {
                onChooseCustomDateValue();
            }
        };
    }

    private final ValueChangeHandler<String> getCustomRawDateChoiceHandler () {
        return new ValueChangeHandler<String>() {

            /* (non-Javadoc)
             * @see com.google.gwt.event.logical.shared.ValueChangeHandler#onValueChange(com.google.gwt.event.logical.shared.ValueChangeEvent)
             */
            public final void onValueChange(ValueChangeEvent<String> event) {
                // Skips edits that leave a non-null own value, leaving those to the UTC-value
                // handler so they are not handled twice.
                if (getValue() == null) {
                    onChooseCustomDateValue();
                }
            }
        };
    }

    private final ClickHandler getBindToggleClickHandler () {
        return new ClickHandler() {

            /* (non-Javadoc)
             * @see com.google.gwt.event.dom.client.ClickHandler#onClick(com.google.gwt.event.dom.client.ClickEvent)
             */
            public final void onClick(ClickEvent event) {
                toggleBind();
            }
        };
    }

    /**
     * Unbinds, then fires with the date box's current value; reached from both date box handlers.
     */
    private final void onChooseCustomDateValue () {
        setBound(false);
        ValueChangeEvent.fire(this, getValue());
    }

    private final void toggleBind () {
        // Shows the milestone date either way, so unbinding keeps that date as a custom value
        // instead of clearing it.
        setValue(bound, !isBound, true);
    }

    /**
     * Passes false to the date box so that, under the usual HasValue contract, its change handler
     * does not run and undo the binding just set.
     */
    private final void setValue (Long value, boolean isBound, boolean fireEvents) {
        setBound(isBound);
        datebox.setValue(value, false);
        if (fireEvents) ValueChangeEvent.fire(this, getValue());
    }

    private final void setBound (boolean isBound) {
        this.isBound = isBound;
        // Toggle its style
        ElementPanel.toggleStyleName(getElement(), "duedatebox-bound", isBound);
        // The link tooltip names the action a click will take: unbind while bound, bind otherwise.
        toggle.setTitle(isBound ? i18n.core.gwtrpc_form_duedate_tip_milestone_unbind() : i18n.core.gwtrpc_form_duedate_tip_milestone_bind());
    }
}
