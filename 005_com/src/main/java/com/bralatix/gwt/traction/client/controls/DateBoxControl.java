/*
 * Wraps a UTCDateBox as a composite widget that reports dates as Long values and re-fires changes
 * as its own value change events. A change from the wrapped box, or a text edit after which
 * getValue() is null, fires an event carrying null. Handlers therefore read the current date
 * through getValue(). setDateValue updates the date without the wrapped box firing, and fires this
 * control's event only when asked.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.datepicker.client.DateBox;
import com.tractionsoftware.gwt.user.client.ui.UTCDateBox;

public final class DateBoxControl extends Composite implements HasValueChangeHandlers<Long> {
  private final UTCDateBox datebox = new UTCDateBox();

  public DateBoxControl() {
    datebox.addValueChangeHandler(getCustomDateChoiceHandler());
    final DateBox wrappedDateBox = datebox.getDateBox();
    // getDateBox() may return null, and then raw text edits are not watched at all.
    if (wrappedDateBox != null) {
      wrappedDateBox.getTextBox().addValueChangeHandler(getCustomRawDateChoiceHandler());
    }
    initWidget(datebox);
  }

  /***********************************/
  /***** HasValueChangeHandlers ******/
  /***********************************/
  public final HandlerRegistration addValueChangeHandler(final ValueChangeHandler<Long> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  public final Long getValue() {
    return datebox.getValue();
  }

  /***************************************/
  /***** public methods *******************/
  /************************************/
  public final void setTabIndex(final int tabIndex) {
    datebox.setTabIndex(tabIndex);
  }

  public final void setVisibleLength(final int size) {
    datebox.setVisibleLength(size);
  }

  public final void setDateValue(final Long date, final boolean fireEvents) {
    // The wrapped box is set with events off so only this control's event fires, and that event
    // carries getValue() rather than the passed date.
    datebox.setValue(date, false);
    if (fireEvents) ValueChangeEvent.fire(this, getValue());
  }

  /***************************/
  /***** Private Methods ******/
  /***************************/
  private final ValueChangeHandler<Long> getCustomDateChoiceHandler() {
    return new ValueChangeHandler<Long>() {
      public final void onValueChange(final ValueChangeEvent<Long> event) {
        onChooseCustomDateValue();
      }
    };
  }

  private final ValueChangeHandler<String> getCustomRawDateChoiceHandler() {
    return new ValueChangeHandler<String>() {
      public final void onValueChange(final ValueChangeEvent<String> event) {
        // Only text edits after which getValue() is null are reported from this handler.
        if (getValue() == null) {
          onChooseCustomDateValue();
        }
      }
    };
  }

  private final void onChooseCustomDateValue() {
    // The event's value is always null, so listeners must call getValue() to learn the date.
    ValueChangeEvent.fire(this, null);
  }
}
