package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.DateBox;
import com.bralatix.gwt.traction.client.DateTimeValue;
import com.bralatix.gwt.traction.client.i18n;
import com.tractionsoftware.gwt.user.client.ui.UTCDateBox;
import com.tractionsoftware.gwt.user.client.ui.UTCDateTimeRangeController;
import com.tractionsoftware.gwt.user.client.ui.UTCTimeBox;

/**
 * A control that gives you the date, time and maybe the allday flag
 */
public class DateTimeControl extends Composite implements HasValue<DateTimeValue> {

  // every widget is collected together here for styling
  private final FlowPanel container;

  // date and time selection
  private final UTCDateBox date;
  private final UTCTimeBox time;

  // allday is optional
  private CheckBox allday;

  /**
   * Date comes before time in the container; the allday box, when added, goes after both.
   */
  protected static final FlowPanel getContainer(final UTCDateBox date, final UTCTimeBox time, final String styleName) {
    final FlowPanel container = new FlowPanel();
    container.setStyleName(styleName);
    container.add(date);
    container.add(time);
    return container;
  }

  public static DateTimeControl getInstance(final DateTimeFormat dateFormat, final int timeStepMinutes, final DateTimeFormat timeFormat) {
    final UTCDateBox date = new UTCDateBox(dateFormat);
    final UTCTimeBox time = new UTCTimeBox(timeStepMinutes, timeFormat);
    final FlowPanel container = getContainer(date, time, "gwt-DateTimeControl");
    // initWidget runs after the constructor so subclasses can build their own container and call
    // it themselves.
    DateTimeControl instance = new DateTimeControl(container, date, time);
    instance.initWidget(container);
    return instance;
  }

  protected DateTimeControl(final FlowPanel container, final UTCDateBox date, final UTCTimeBox time) {
    // store our main components and link to the container so that we can use it later
    this.container = container;
    this.date = date;
    this.time = time;

    final ValueChangeHandler<Long> dateTimeChangeHandler = getCustomDateTimeChangeHandler();
    date.addValueChangeHandler(dateTimeChangeHandler);
    time.addValueChangeHandler(dateTimeChangeHandler);

    // handle value changes from the text too
    final DateBox wrappedDateBox = date.getDateBox();
    if (wrappedDateBox != null) {
      wrappedDateBox.getTextBox().addValueChangeHandler(getCustomRawDateChoiceHandler());
    }
  }

  /**
   * Pretty print this object
   *
   * @return a pretty string of this object
   */
  @Override
  public final String toString() {
    return getClass().getName() + " [" + date + " / " + time + " / " + allday + "]";
  }

  /**
   * Returns the existing box on repeat calls, so its handlers are attached only once.
   */
  public CheckBox addAllDayCheckBox() {
    if (allday != null) {
      return allday;
    }

    // DOM text
    allday = new CheckBox(i18n.core.entry_details_diff_heading_allday());

    // link it up and provide a convenient listener
    allday.addValueChangeHandler(getAllDayChangeHandler());
    container.add(allday);

    // hide the time control if we're showing this
    linkAllDayCheckBoxStateWithTimeControlVisibility();

    return allday;
  }

  /**
   * Return "t"/"f" string depending on allday checkbox ("f" if there is none)
   *
   * @return a String version of the current value
   */
  public final String getAllDayCheckBoxValue() {
    return isAllDay() ? "t" : "f";
  }

  public boolean hasValue() {
    // return true if our date and time have non-null values
    if ((date.getValue() == null || time.getValue() == null)) {
      return false;
    } else {
      return true;
    }
  }

  public Long getDateValue() {
    return date.getValue();
  }

  /*
  *
  * All day aware version of getTimeValue
  */
  public Long getTimeValue() {
    // Hidden time is reported as null for allday entries, though getValue still passes the raw
    // time.
    if (isAllDay()) {
      return null;
    }

    return time.getValue();
  }

  protected final boolean isAllDay() {
    if (allday == null) {
      return false;
    }

    return allday.getValue();
  }

  /**
   * Set the visible length (in characters) of the date portion of this control.
   *
   * @param datesize the length
   */
  public final void setDateVisibleLength(final int datesize) {
    date.setVisibleLength(datesize);
  }

  /**
   * Set the visible length (in characters) of the time portion of this control.
   *
   * @param timesize the length
   */
  public final void setTimeVisibleLength(int timesize) {
    time.setVisibleLength(timesize);

  }

  /**
   * Set the date and time tabstops
   *
   * @param tabIndex the first tab index
   */
  public final void setTabIndex(final int tabIndex) {
    // lets keep the tabs sequential across the date, time, allday boxes
    lastTabIndex = tabIndex;
    date.setTabIndex(lastTabIndex++);
    time.setTabIndex(lastTabIndex++);
    if (allday != null) {
      allday.setTabIndex(lastTabIndex++);
    }
  }

  public final UTCDateBox getDateBox() {
    return date;
  }

  /**
   * get the time box that's contained in this composite.
   *
   * @return the time box
   */
  protected final UTCTimeBox getTimeBox() {
    return time;
  }

  protected final CheckBox getAllDay() {
    return allday;
  }

  protected final void add(Widget widget) {
    container.add(widget);
  }

  protected final void remove(Widget widget) {
    container.remove(widget);
  }

  public void setInitialValue(final DateTimeValue initialValue) {
    setValue(initialValue, false);
  }

  @Override
  public DateTimeValue getValue() {
    // return null if those values are null
    final Long dateValue = date.getValue();
    final Long timeValue = time.getValue();
    // Null only when both parts are null; a date without time still gives a value.
    if (dateValue == null && timeValue == null) {
      return null;
    }

    // we have a value
    return new DateTimeValue(dateValue, timeValue, isAllDay());
  }

  @Override
  public final void setValue(final DateTimeValue value) {
    setValue(value, false);
  }

  // next tab index used while assigning the tabstops
  private int lastTabIndex;

  @Override
  public final void setValue(final DateTimeValue value, final boolean fireEvents) {
    setValueImpl(value);
    if (fireEvents) {
      ValueChangeEvent.fire(this, getValue());
    }
  }

  private final void setValueImpl(DateTimeValue value) {
    // Clearing also unchecks allday and shows the time box again.
    if (value == null) {
      date.setValue(null, false);
      time.setValue(null, false);
      if (allday != null) {
        allday.setValue(false, false);
        time.setVisible(true);
      }
    } else {
      // Events are suppressed on each part so only the caller's fireEvents flag decides firing.
      date.setValue(value.getDate(), false);
      time.setValue(value.getTime(), false);
      if (allday != null) {
        allday.setValue(value.getAllDay(), false);
        System.err.println("Set all day value to " + value.getAllDay() + ", actual value is " + allday.getValue());
        time.setVisible(!allday.getValue());
      }
    }
  }

  /**
   * make the end date control respect the allday value when the start value is set
   *
   * @param aldayValue the allday value, ignored if null
   */
  public final void notifyEndRangeInitialAllDayValue(Boolean aldayValue) {
    if (aldayValue != null) {
      time.setVisible(!aldayValue);
    }
  }

  /**
   * Creates a range controller linking this control with an end date control.
   *
   * @param endDateWidget A whole other DateTimeWidget which is required for this to function
   * @return a new range controller
   */
  public final UTCDateTimeRangeController createRangeController(DateTimeControl endDateWidget) {
    // The allday box may be null when none was added.
    return new UTCDateTimeRangeController(date, time, endDateWidget.date, endDateWidget.time, allday);
  }

  @Override
  public final HandlerRegistration addValueChangeHandler(final ValueChangeHandler<DateTimeValue> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  /**
   * To be overridden by children!
   */
  protected void onChooseCustomDateValue() {
    // Fires this control's full current value for any part change.
    ValueChangeEvent.fire(DateTimeControl.this, getValue());
  }

  /**
   * Hides the time control while the allday checkbox is checked
   */
  private final void linkAllDayCheckBoxStateWithTimeControlVisibility() {
    if (allday != null) {
      allday.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
        @Override
        public void onValueChange(ValueChangeEvent<Boolean> event) {
          time.setVisible(!event.getValue());
        }
      });
    }
  }

  private final ValueChangeHandler<Long> getCustomDateTimeChangeHandler() {
    return new ValueChangeHandler<Long>() {
      @Override
      public final void onValueChange(final ValueChangeEvent<Long> event) {
        onChooseCustomDateValue();
      }
    };
  }

  /**
   * For when just the date text gets changed
   */
  private final ValueChangeHandler<String> getCustomRawDateChoiceHandler() {
    return new ValueChangeHandler<String>() {

      @Override
      public final void onValueChange(final ValueChangeEvent<String> event) {
        // only when the text gives no date value
        if (getDateValue() == null) {
          onChooseCustomDateValue();
        }
      }
    };
  }

  private final ValueChangeHandler<Boolean> getAllDayChangeHandler() {
    return new ValueChangeHandler<Boolean>() {
      @Override
      public final void onValueChange(final ValueChangeEvent<Boolean> event) {
        onChooseCustomDateValue();
      }
    };
  }
}
