/*
 * Wraps a UTC date box and a "milestone" toggle link so a due date is either typed in or bound to
 * a milestone date given through setBoundValue. While bound, the box shows the milestone date but
 * getValue reports null. Typing or picking a date unbinds, and clicking the toggle flips binding.
 * Each state change runs through the private three-argument setValue, which sets the flag, writes
 * the box without its own events and optionally fires a Long value change event from this widget.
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

/**
 * This Date textbox allows you to either type a date or bind to a
 * passed in Milestone date.
 */
public final class DueDateBox extends Composite implements HasValueChangeHandlers<Long> {

  private final UTCDateBox datebox;
  private final Anchor toggle;
  /**
   * Milestone date that can be bound; null hides the toggle and leaves nothing to bind to.
   */
  private Long bound;

  public static final DueDateBox getInstance(DateTimeFormat format) {
    return new DueDateBox(new UTCDateBox(format));
  }
  
  /**
   * True while the shown date comes from bound; getValue then returns null so listeners can tell a
   * bound date from a custom one.
   */
  private boolean isBound = false;

  /**
   * Create a due date box around the specified date box.
   *
   * @param utcDateBox the widget that will be used to enter the date
   */
  public DueDateBox(UTCDateBox utcDateBox) {
    FlowPanel panel = new FlowPanel();
    datebox = utcDateBox;
    // Any date the user picks in the inner box counts as a custom choice and unbinds.
    datebox.addValueChangeHandler(getCustomDateChoiceHandler());
    DateBox box = datebox.getDateBox(); 
    if(null != box) {
      // Raw text edits only count as a custom choice while getValue is null, that is while bound
      // or empty.
      box.getTextBox().addValueChangeHandler(getCustomRawDateChoiceHandler());
    }
    panel.add(datebox);
    toggle = new Anchor("<i></i><span>milestone</span>", true);
    toggle.addClickHandler(getBindToggleClickHandler());
    toggle.setVisible(false);
    panel.add(toggle);
    panel.setStyleName("duedatebox");
    initWidget(panel);
  }

  @Override
  public final HandlerRegistration addValueChangeHandler(ValueChangeHandler<Long> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  public final Long getValue() {
    return (isBound ? null : datebox.getValue());
  }

  public final UTCDateBox getDateBox() {
    return datebox;
  }

  public final void setTabIndex(int index) {
    datebox.setTabIndex(index);
  }

  public final void setVisibleLength(int length) {
    datebox.setVisibleLength(length);
  }

  public final void setBoundValue(Long newBoundValue) {
    bound = newBoundValue;
    // The toggle is only offered when there is a milestone to bind to.
    toggle.setVisible(null != bound);
    if(null != bound) {
      // A custom date is kept; only an empty box binds to the new milestone, and the event it
      // fires carries null because the box is then bound.
      Long value = getValue();
      if(null == value) {
        // If we didn't have a value, then let's set it to the bound value
        setValue(bound, true, true);
      }
    } else if(isBound) {
      // If the bound was removed
      setValue(null, false, true);
    }
  }

  public final void setValue(Long date, boolean fireEvents) {
    // Clearing while bound puts the milestone date back and stays bound rather than emptying the
    // box.
    if(null == date) {
      if(isBound) {
        setValue(bound, true, fireEvents);
      } else {
        setValue(null, false, fireEvents);
      }
    } else {
      setValue(date, false, fireEvents);
    }
  }

  private final ValueChangeHandler<Long> getCustomDateChoiceHandler() {
    return new ValueChangeHandler<Long>() {
      public final void onValueChange(ValueChangeEvent<Long> event) {
        onChooseCustomDateValue();
      }
    };
  }

  private final ValueChangeHandler<String> getCustomRawDateChoiceHandler() {
    return new ValueChangeHandler<String>() {
      public final void onValueChange(ValueChangeEvent<String> event) {
        if(null == getValue()) {
          onChooseCustomDateValue();
        }
      }
    };
  }

  private final ClickHandler getBindToggleClickHandler() {
    return new ClickHandler() {
      public final void onClick(ClickEvent event) {
        toggleBind();
      }
    };
  }

  private final void onChooseCustomDateValue() {
    setBound(false);
    ValueChangeEvent.fire(this, getValue());
  }

  private final void toggleBind() {
    // Unbinding keeps the milestone date in the box as a custom value, so getValue then returns
    // that date instead of null.
    setValue(bound, !isBound, true);
  }

  private final void setValue(Long date, boolean isBound, boolean fireEvents) {
    setBound(isBound);
    // Written without events so the inner box's change handler does not run
    // onChooseCustomDateValue and undo the flag just set.
    datebox.setValue(date, false);
    if(fireEvents) {
      ValueChangeEvent.fire(this, getValue());
    }
  }

  private final void setBound(boolean isBound) {
    this.isBound = isBound;
    // The style class and the toggle tooltip always follow the flag, so the link offers the
    // opposite action.
    ElementPanel.toggleStyleName(getElement(),"duedatebox-bound",isBound);
    toggle.setTitle(isBound ? i18n.core.gwtrpc_form_duedate_tip_milestone_unbind() : i18n.core.gwtrpc_form_duedate_tip_milestone_bind());
  }
}
