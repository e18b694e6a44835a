package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.datepicker.client.DateBox;
import com.tractionsoftware.gwt.user.client.ui.UTCDateBox;

public final class DateBoxControl extends Composite implements HasValueChangeHandlers<Long> {

  // by default we'll use the UTC date format
  private final UTCDateBox datebox;

  public DateBoxControl() {
    datebox = new UTCDateBox();

    // handle value changes
    datebox.addValueChangeHandler(getCustomDateChoiceHandler());

    // handle value changes coming from the text
    final DateBox wrappedDateBox = datebox.getDateBox();
    // Typed text is only watched when an inner DateBox exists.
    if (wrappedDateBox != null) {
      wrappedDateBox.getTextBox().addValueChangeHandler(getCustomRawDateChoiceHandler());
    }

    // finish up!
    initWidget(datebox);
  }

  @Override
  public final HandlerRegistration addValueChangeHandler(final ValueChangeHandler<Long> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  /**
   * @return the UTC (millis) value
   */
  public final Long getValue() {
    return datebox.getValue();
  }

  public final UTCDateBox getDateBox() {
    return datebox;
  }

  /**
   * Set the tab index
   *
   * @param tabIndex the index
   */
  public final void setTabIndex(final int tabIndex) {
    datebox.setTabIndex(tabIndex);
  }

  /**
   * Set the date size
   *
   * @param size the date size
   */
  public final void setVisibleLength(final int size) {
    datebox.setVisibleLength(size);
  }

  /**
   * Set the date value programmatically and optionally fire the ValueChangeHandler.
   *
   * @param utcMillis  the date value (in UTC millis)
   * @param fireEvents true to fire the value change handler
   */
  public final void setDateValue(final Long utcMillis, boolean fireEvents) {
    // The inner box never fires here; this control fires once itself with the stored value.
    datebox.setValue(utcMillis, false);
    if (fireEvents) {
      ValueChangeEvent.fire(this, getValue());
    }
  }

  /**
   * Creates the value change handler for events that occur when a new date value is selected
   *
   * @return the custom date change handler
   */
  private final ValueChangeHandler<Long> getCustomDateChoiceHandler() {
    return new ValueChangeHandler<Long>() {
      @Override
      public final void onValueChange(final ValueChangeEvent<Long> event) {
        onChooseCustomDateValue();
      }
    };
  }

  /**
   * Handles the case where the user types in text that doesn't give a date value
   *
   * @return date change handler
   */
  private final ValueChangeHandler<String> getCustomRawDateChoiceHandler() {
    return new ValueChangeHandler<String>() {
      @Override
      public final void onValueChange(final ValueChangeEvent<String> event) {
        // Text that does not parse leaves a null value, which the date handler would not report,
        // so a null change is fired here.
        if (getValue() == null) {
          onChooseCustomDateValue();
        }
      }
    };
  }

  /**
   * Fires a value change event with the current value
   */
  private final void onChooseCustomDateValue() {
    // Fires the current value, which is null when the text does not give a date.
    ValueChangeEvent.fire(DateBoxControl.this, getValue());
  }
}
