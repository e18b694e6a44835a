package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasValue;
import com.bralatix.gwt.traction.client.PublishOnSubmitValue;
import com.bralatix.gwt.traction.client.i18n;

/**
 * Publish-on-submit checkbox; the inner manager keeps the setting and the user-modified flag, and
 * hides the whole control for some settings.
 */
public class PublishOnSubmitControl extends Composite  implements HasValue<PublishOnSubmitValue> {

  private final FlowPanel container;
  private final CheckBox publishOnSubmitToggle;
  
  private final PublishOnSubmitDataManager manager;

  public PublishOnSubmitControl() {

    // create it
    this.manager = new PublishOnSubmitDataManager();

    // set up the UI.
    this.container = new FlowPanel();
    this.publishOnSubmitToggle = new CheckBox();
    this.container.add(publishOnSubmitToggle);
    this.publishOnSubmitToggle.setText(i18n.core.editentry_publish_checkbox_label());
    this.publishOnSubmitToggle.setVisible(true);
    
    initWidget(container);

    // add the click handler
    this.addPublishOnSubmitCheckboxClickHandler(this.manager);
  }

  public final void setTabIndex(int tabIndex) {
    this.publishOnSubmitToggle.setTabIndex(tabIndex);
  }

  /////////////////////////////////////////////
  // HasValue<PublishOnSubmitValue>
  /////////////////////////////////////////////
  
  @Override
  public final PublishOnSubmitValue getValue() {
    return this.manager.getValue();
  }

  @Override
  public void setValue(PublishOnSubmitValue value) {
    // The single-argument form always fires a value change event.
    this.setValue(value, true);
  }

  @Override
  public void setValue(PublishOnSubmitValue value, boolean fireEvents) {
    this.manager.setValue(value, fireEvents);
  }

  /**
   * Adds a click handler to the checkbox.
   * @param handler the handler to add
   * @return the registration of the handler
   */
  public HandlerRegistration addPublishOnSubmitCheckboxClickHandler(ClickHandler handler) {
    return publishOnSubmitToggle.addClickHandler(handler);
  }

  public void setPublishOnSubmitLabelText(String publishOnSubmitLabelText) {
    publishOnSubmitToggle.setText(publishOnSubmitLabelText);
  }
  
  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<PublishOnSubmitValue> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  /**
   * The setting must be set before getValue, shouldBeVisible or shouldBeEnabled is used.
   */
  private final class PublishOnSubmitDataManager implements ClickHandler {

    private PublishOnSubmitValue.Setting setting;
    private boolean isUserModified = false;
    private String lockedReason = null;

    public final PublishOnSubmitValue getValue() {
      return new PublishOnSubmitValue(publishOnSubmitToggle.getValue(), 
                                      isUserModified, 
                                      setting,
                                      lockedReason);
    }
    
    public final void setValue(PublishOnSubmitValue value, boolean fireEvents) {
      
      // update this object field
      this.setting = value.setting;

      // if we're locked, then don't honor the "userModified" setting
      // past this time, otherwise look to see if we've been modified
      if (this.setting.isLocked()) {
        this.isUserModified = false;
      } else if (!this.isUserModified) {
        this.isUserModified = value.isUserModified;
      }

      // what's the reason we're locked (might be null)?
      this.lockedReason = value.lockedReason;

      // update the checkbox value
      setCheckboxValue(value.publishOnSubmit, fireEvents);

      // This control is hidden for UNMODERATED and IGNORE_MODERATION, and visible for every other
      // setting.
      PublishOnSubmitControl.this.setVisible(shouldBeVisible());
      
      if (fireEvents) {
        this.fireEvent();
      }
    }
    
    /**
     * Based on the setting, should the UI for the widget be visible
     * @return true if the widget should be visible, otherwise false.
     */
    private final boolean shouldBeVisible() {
     switch (this.setting) {
          case UNMODERATED:
          case IGNORE_MODERATION:
            return false;

          default:
            return true;
        }
    }

    /**
     * determine if we're enabled or not, based on the setting
     * @return true if the toggle should be enabled, otherwise false.
     */
    private final boolean shouldBeEnabled() {
      return !setting.isLocked();
    }

    private final void setCheckboxValue(boolean active, boolean fireEvents) {
      
      // if the new value isn't equal to our current value, set it
      if (publishOnSubmitToggle.getValue() != active) {
        // The value is only set when it differs, so an unchanged value raises no checkbox event.
        publishOnSubmitToggle.setValue(active, fireEvents);
      }

      // enable the toggle unless the setting is locked
      boolean enable = shouldBeEnabled();
      publishOnSubmitToggle.setEnabled(enable);
      
      // if we're disabling the toggle, make sure we explain to the
      // user why, otherwise make sure that the toggle doesn't have 
      // a title to remove any stale titles
      if (enable) {
        publishOnSubmitToggle.setTitle(null);
      } else {
        // If the locked reason is null, the tooltip is cleared just as it is when the toggle is
        // enabled.
        publishOnSubmitToggle.setTitle(lockedReason);
      }
    }
    
    private final void fireEvent() {
     ValueChangeEvent.<PublishOnSubmitValue>fire(PublishOnSubmitControl.this, getValue());
    }

    /**
     * After a click the flag stays true until a later locked setting resets it.
     */
    public final void onClick(ClickEvent event) {
     // when we click on the checkbox, let the server know that
      // we should treat this as a user modification
      if (!isUserModified) {
        isUserModified = true;
      }
      
      // now fire an event that we've value-changed
      this.fireEvent();
    }
  }
}
