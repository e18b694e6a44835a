/*
 * Shows a link labelled with a child count that opens a children dialog for the owning editor.
 * Clicking passes this object, the editor id and a project parameter to
 * Dialogs.openChildrenDialog. applyNewValueFromEditor stores the returned list and count, relabels
 * the link and fires a ValueChangeEvent. The setValue overloads take the same path without firing
 * by default.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HasName;
import com.google.gwt.user.client.ui.HasValue;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.js.ChildrenEditData;
import com.bralatix.gwt.traction.client.js.Dialogs;

/**
 * Acts as its own value: getValue returns this object, so handlers read the current fields rather
 * than a copy.
 */
public class ChildrenDialogLink extends Anchor implements HasValue<ChildrenEditData>, HasName, ChildrenEditData {
  
  private final Editor editor;
  private String childrenListSerialization;
  private int count;
  private String name;
  /**
   * Kept so that onLoad, which runs on every attach, adds the click handler only once; without it
   * each reattach would stack another handler and open the dialog again per click.
   */
  private HandlerRegistration clickRegistration;
  
  public ChildrenDialogLink(Editor editor) {
    Dialogs.setupJavascript();
    this.editor = editor;
    setStyleName("edit-children");
  }

  @Override
  public void onLoad() {
    if (clickRegistration == null) clickRegistration = addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        openChildrenDialog();
      }
    });
    // Refreshes the label on attach, so a value set before the link was attached is shown.
    updateCountDisplay();
  }
  
  /**
   * Dialogs.setupJavascript in the constructor runs before this can be reached.
   */
  private final void openChildrenDialog() {
    Dialogs.openChildrenDialog(this, getEditorId(), getChildrenDialogUrlExtras());
  }

  private final String getChildrenDialogUrlExtras() {
    Project project = editor.getProject();
    // With no project, "*" is sent as the project name.
    if (project == null) return "&proj=*";  
    // For a project named alpha this gives "&proj=alpha".
    return "&proj=" + project.getName();
  }
  
  public final String getEditorId() {
    return editor.getId();
  }

  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<ChildrenEditData> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  // --- ChildrenEditData interface
  @Override
  public String getChildrenListSerialization() {
    return childrenListSerialization;
  }
  @Override
  public int getCount() {
    return count;
  }
  @Override
  public void applyNewValueFromEditor(String childrenListSerialization, int newCount) {
    // Fires change events, unlike setValue(data), so listeners learn of edits made in the dialog.
    setValue(childrenListSerialization, newCount, true);
  }

  public ChildrenEditData getValue() {
    return this;
  }

  public void setValue(ChildrenEditData data) { setValue(data, false); }
  public void setValue(ChildrenEditData data, boolean fireEvents) {
    // Copies the fields out, so passing this object itself is harmless.
    setValue(data.getChildrenListSerialization(), data.getCount(), fireEvents);
  }

  /**
   * Fields are stored before relabelling and firing, so the label and any handler reading getValue
   * see the new count, e.g. newCount 3 shows the plural message with "3".
   */
  private final void setValue(String childrenListSerialization, int newCount, boolean fireEvents) {
    this.count = newCount;
    this.childrenListSerialization = childrenListSerialization;
    updateCountDisplay();
    // The event carries this object, whose fields were just updated above.
    if (fireEvents) ValueChangeEvent.fire(this, getValue());
  }
  
  private final void updateCountDisplay() {
    String display;
    // More than one uses the plural message. Zero and negative counts both show the zero message.
    if (count > 1) display = i18nMsg.core.gwtctrl_children_dialog_link_child_count_n(String.valueOf(count));
    else if (count == 1) display = i18n.core.gwtctrl_children_dialog_link_child_count_1();
    else display = i18n.core.gwtctrl_children_dialog_link_child_count_0();
    setHTML(display);
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

}
