package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.datepicker.client.DateBox;
import com.google.gwt.user.datepicker.client.DatePicker;
import com.tractionsoftware.gwt.user.client.ui.UTCDateBox;

public final class DatePickerMonthLink {

  private DatePickerMonthLink() {
    // static methods only
  }

  /**
   * Links both ways, so each picker opens on the month of the other box's date.
   */
  public static void link(final UTCDateBox one, final UTCDateBox two) {
    openOnMonthOf(one, two);
    openOnMonthOf(two, one);
  }

  /**
   * Display the calendar when opened at the same month and year as the other control's date.
   * <p/>
   * This only takes effect while the date picker is showing and the edit box does not have text.
   *
   * @param datebox the display control
   * @param other   reference date where we get the month/year from
   */
  public static void openOnMonthOf(final UTCDateBox datebox, final UTCDateBox other) {
    // get the real date box
    final DateBox wrappedDateBox = datebox.getDateBox();
    // Without an inner DateBox there is no text box to attach to, so nothing is linked.
    if (wrappedDateBox == null) {
      return;
    }

    // create a single handler
    final PickerShownHandler coreHandler = new PickerShownHandler(wrappedDateBox, other);

    // register the typed handlers
    final TextBox txt = wrappedDateBox.getTextBox();
    txt.addFocusHandler(coreHandler);
    txt.addClickHandler(coreHandler);
    txt.addKeyDownHandler(coreHandler);
  }

  /**
   * simple class (with one shared handler) responsible for adjusting the calendar when it's showing and the edit box
   * is empty
   */
  private static final class PickerShownHandler implements FocusHandler, ClickHandler, KeyDownHandler {

    private final DateBox datebox;
    private final UTCDateBox other;

    PickerShownHandler(final DateBox datebox, final UTCDateBox other) {
      this.datebox = datebox;
      this.other = other;
    }

    @Override
    public void onFocus(final FocusEvent event) {
      showOtherMonth();
    }

    @Override
    public void onClick(final ClickEvent event) {
      showOtherMonth();
    }

    @Override
    public void onKeyDown(final KeyDownEvent event) {
      // down arrow
      if (event.getNativeKeyCode() == 40) {
        showOtherMonth();
      }
    }

    private void showOtherMonth() {
      // Only an open picker with an empty text box is moved; a typed or chosen date keeps its own
      // month.
      if (!datebox.isDatePickerShowing()) {
        return;
      }

      // ensure we haven't started typing already
      if (!datebox.getTextBox().getText().trim().isEmpty()) {
        return;
      }

      final Long value = other.getValue();
      // With no date in the other box the picker keeps its default month.
      if (value == null) {
        return;
      }

      final DatePicker picker = datebox.getDatePicker();
      picker.setCurrentMonth(UTCDateBox.utc2date(value));
    }
  }
}
