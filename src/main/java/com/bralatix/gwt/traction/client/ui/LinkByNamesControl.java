package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasValue;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.LinkByNamesValue;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.js.NamesEditData;

/**
 * Checkbox plus a link to the names dialog; all state lives in the inner manager, which both
 * answers the dialog as NamesEditData and handles checkbox clicks.
 */
public class LinkByNamesControl extends Composite implements HasValue<LinkByNamesValue> {

  private final NamesDataManager manager = new NamesDataManager();

  private final FlowPanel container = new FlowPanel();
  private final CheckBox linkByNamesToggle = new CheckBox();
  private final NamesDialogLink namesDialogLink;
  
  public LinkByNamesControl(Editor editor) {

    container.add(linkByNamesToggle);
    linkByNamesToggle.setText(i18n.core.editnames_link_by_names_checkbox_label());
    linkByNamesToggle.setVisible(true);

    // The manager is handed to the dialog link as its data, so the dialog reads the live values
    // kept here.
    namesDialogLink = new NamesDialogLink(editor.getId(), manager);
    container.add(namesDialogLink);
    namesDialogLink.setVisible(true);
    
    initWidget(container);
    
    // The manager is registered as a click handler so that a user click marks the value as
    // user-modified before the change event fires.
    addLinkByNamesCheckboxClickHandler(manager);
  }

  /**
   * Only the inner panel is hidden, not this composite itself.
   */
  @Override
  public void setVisible(boolean visible) {
    container.setVisible(visible);
  }

  @Override
  public LinkByNamesValue getValue() {
    return this.manager.getLinkByNamesValue();
  }

  /**
   * The single-argument form always fires a value change event.
   */
  @Override
  public void setValue(LinkByNamesValue value) {
    setValue(value, true);
  }
  
  @Override
  public void setValue(LinkByNamesValue value, boolean fireEvents) {
    manager.setValueFromServer(value, fireEvents);
  }
  
  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<LinkByNamesValue> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  public HandlerRegistration addLinkByNamesCheckboxClickHandler(ClickHandler handler) {
    return linkByNamesToggle.addClickHandler(handler);
  }
  
  public void setLinkByNamesLabelText(String linkByNamesLabelText) {
    linkByNamesToggle.setText(linkByNamesLabelText);
  }

  /**
   * Both values in fromDialog come in as user-modified, and this always fires a change event.
   */
  public void updateNamesEditData(NamesEditData newData, boolean fromDialog) {
    manager.setValueFromDialog(newData, fromDialog, true);
  }
  
  public boolean currentValueIsFromDialog() {
    return manager.currentValueIsFromDialog;
  }

  private final class NamesDataManager implements NamesEditData,ClickHandler {

    private LinkByNamesValue.Setting setting;
    private boolean isUserModified = false;
    private String nameStatesSerialization;
    private int currentNameCount;
    private String titleName;
    private boolean currentValueIsFromDialog;
    private boolean hasConflicts;
    private LinkByNamesValue.ForwardLink forwardLink;
    
    /**
     * Set the value of this widget from the server
     *
     * @param fromServer the value from the server
     * @param fireEvents true if we should generate events
     */
    public void setValueFromServer(LinkByNamesValue fromServer, boolean fireEvents) {
      // The setting and the forward link must be stored before setCheckboxValue, because that
      // method reads them to decide whether the toggle is enabled.
      this.setting = fromServer.setting;
      this.forwardLink = fromServer.forwardLink;
      // isUserModified only ever goes from false to true here, so a server value of false never
      // clears a user edit.
      if (!this.isUserModified) {
        this.isUserModified = fromServer.isUserModified;
      }
      setCheckboxValue(fromServer.linkingByNamesActive, fireEvents);

      this.nameStatesSerialization = fromServer.nameStatesSerialization;
      this.titleName = fromServer.titleName;
      this.hasConflicts = fromServer.hasConflicts;
      this.currentNameCount = fromServer.currentNameCount;
      
      namesDialogLink.updateCountDisplay(fromServer.currentNameCount);
      
      this.hasConflicts = fromServer.hasConflicts;
      // Marks that the current names came from the server, not from the dialog.
      this.currentValueIsFromDialog = false;
      
      if (fireEvents) {
        this.fireEvent();
      }
    }

    /**
     * Set the value of this widget from the dialog
     *
     * @param newData the value of the dialog
     * @param userSupplied true if the user has interacted with this data directly
     * @param fireEvents true if we should generate events
     */
    public void setValueFromDialog(NamesEditData newData, boolean userSupplied, boolean fireEvents) {
      // newData must not be null; it is dereferenced right away.
      GWT.log("LinkByNamesControl.updateData: newData = " + newData.toString());
      // The enable state is worked out from the setting and forward link already stored, since
      // dialog data carries neither.
      setCheckboxValue(newData.linkingByNamesActive(), fireEvents);

      this.nameStatesSerialization = newData.getNameStatesSerialization();
      this.titleName = newData.getTitleName();
      this.currentNameCount = newData.getCurrentNameCount();
      
      namesDialogLink.updateCountDisplay(newData.getCurrentNameCount());
      
      this.hasConflicts = newData.hasConflicts();
      if (!this.isUserModified) {
        this.isUserModified = userSupplied;
      }
      this.currentValueIsFromDialog = true;
      
      if (fireEvents) {
        fireEvent();
      }
    }

    /**
     * The value is only set when it differs, so an unchanged value raises no checkbox event.
     */
    private final void setCheckboxValue(boolean active, boolean fireEvents) {
      // if the new value isn't equal to our current value, set it
      if (linkByNamesToggle.getValue() != active) {
        linkByNamesToggle.setValue(active, fireEvents);
      }

      // enable the toggle based on conditions with names
      boolean enable = enableLinkByNamesToggle();
      linkByNamesToggle.setEnabled(enable);

      // if we're disabling the toggle, make sure we explain to the
      // user why, otherwise make sure that the toggle doesn't have 
      // a title to remove any stale titles
      if (enable) {
        linkByNamesToggle.setTitle(null);
      } else {
        linkByNamesToggle.setTitle(i18n.core.gwtctrl_names_checkbox_title_dislabed_names_required());
      }
    }
    
    /**
     * The setting must be set before this runs, or requiresNames throws a NullPointerException.
     */
    private final boolean enableLinkByNamesToggle() {
      // the toggle is only user-changeable when the setting doesn't
      // require names and there is no forward link
      return !setting.requiresNames() && this.forwardLink == null;
    }
    
    /**
     * The event source is the outer control, so handlers added through addValueChangeHandler
     * receive it.
     */
    private final void fireEvent() {
      ValueChangeEvent.<LinkByNamesValue>fire(LinkByNamesControl.this, getLinkByNamesValue());
    }
    
    /**
     * A new snapshot is built on every call, and its active flag is read from the checkbox itself.
     */
    public final LinkByNamesValue getLinkByNamesValue() {
      return new LinkByNamesValue(linkByNamesToggle.getValue(), 
                                  isUserModified, 
                                  setting,
                                  nameStatesSerialization, 
                                  currentNameCount,
                                  titleName, 
                                  hasConflicts, 
                                  forwardLink);
    }

    //// NamesEditData implementation
    public final boolean linkingByNamesActive() {
      return linkByNamesToggle.getValue();
    }

    public final boolean linkingByNamesRequired() {
      return this.setting.requiresNames();
    }
    
    public final String getNameStatesSerialization() {
      return nameStatesSerialization;
    }

    public final String getTitleName() {
      return titleName;
    }

    public final int getCurrentNameCount() {
      return currentNameCount;
    }
    
    public boolean hasConflicts() {
      return hasConflicts;
    }

    public String getForwardLinkName() {
      if (this.forwardLink == null) {
        return null;
      }
      return this.forwardLink.name;
    }

    /**
     * The project is assumed to be non-null whenever a forward link is present.
     */
    public String getForwardLinkProjectName() {
      if (this.forwardLink == null) {
        return null;
      }
      return this.forwardLink.project.getName();
    }
    
    /**
     * A click marks the value as user-modified for good; no later server value clears it.
     */
    public final void onClick(ClickEvent event) {
      // when we click on the checkbox, let the server know that
      // we should treat this as a user modification
      if (!isUserModified) {
        isUserModified = true;
      }

      // now fire an event that we've value-changed
      fireEvent();
    }

  }
}
