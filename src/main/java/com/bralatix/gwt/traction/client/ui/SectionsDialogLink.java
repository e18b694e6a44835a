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
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.js.Dialogs;
import com.bralatix.gwt.traction.client.js.SectionsEditData;

/**
 * An anchor widget for launching the sections dialog that
 * allows editing of the hidden sections list serialization.
 */
public class SectionsDialogLink extends Anchor
  implements HasValue<SectionsEditData>,
             HasName,
             SectionsEditData {

  /** our editor */
  private final Editor editor;

  /** the current section list serialization */
  private String sectionListSerialization;
  
  /** current section count */
  private int count;
  
  /** our HTML name */
  private String name;

  /** registration of our click handler, added on first attach */
  private HandlerRegistration clickRegistration;

  public SectionsDialogLink(Editor editor) {

    Dialogs.setupJavascript();

    this.editor = editor;

    this.setStyleName("edit-sections");
  }
  
  /**
   * The click handler is added on the first attach only; the text is refreshed here so that values set
   * earlier are shown.
   */
  @Override
  public void onLoad() {
    if (this.clickRegistration == null) {
      this.clickRegistration = this.addClickHandler(new ClickHandler() {
        public void onClick(ClickEvent event) {
          openSectionsDialog();
        }
      });
    }

    this.updateCountDisplay();
  }

  /**
   * Open the sections dialog, supplying the dialog the current
   * section data.
   * 
   * The dialog code applies its result through applyNewValueFromEditor,
   * which will fire the value changed event so our attached handlers
   * will be notified.
   */
  private final void openSectionsDialog() {
    Dialogs.openSectionsDialog(this, getEditorId(), getSectionsDialogUrlExtras());
  }
  
  /**
   * @return the URL extra data for the dialog.
   */
  private final String getSectionsDialogUrlExtras() {
    
    String extras = getSectionsDialogProjectUrlExtras();
    
    TractionId editId = this.editor.getEditTargetId();
    if (editId == null) {
      return extras;
    } else {
      return extras + "&rec=" + editId.getName();
    }
  }
  
  /**
   * @return the project URL extra data for the dialog.
   */
  private final String getSectionsDialogProjectUrlExtras() {
    final Project project = editor.getProject();
    // With no project, "*" is sent as the project value.
    if (project == null) {
      return "&proj=*";
    } else {
      return "&proj=" + project.getName();
    }
  }
  
  /**
   * @return the Editor Id that we're registered with.
   */
  public final String getEditorId() {
    return editor.getId();
  }
  
  /////////////////////////////////////////
  // HasValueChangeHandlers
  /////////////////////////////////////////
  
  /**
   * Add a handler that receives events from this component.
   * <p>
   * The event's value is this object itself.
   */
  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<SectionsEditData> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  /////////////////////////////////////////
  // SectionsEditData
  /////////////////////////////////////////
  
  @Override
  public String getSectionListSerialization() {
    return this.sectionListSerialization;
  }

  @Override
  public int getCount() {
    return this.count;
  }

  /**
   * Applies the editor's new value and always fires a value change
   * event so that handlers see the new value immediately.
   */
  @Override
  public void applyNewValueFromEditor(String newSectionSerialization, int newCount) {
    this.setValue(newSectionSerialization, newCount, true);
  }
  
  /**
   * Update the display to show the current number of sections
   */
  private final void updateCountDisplay() {

    String sectionsHtml;
    
    // Zero and negative counts both show the "0" text.
    if (this.count > 1) {
      sectionsHtml = i18nMsg.core.gwtctrl_sections_dialog_link_section_count_n(
        String.valueOf(this.count));
    } else if(this.count == 1) {
      sectionsHtml = i18n.core.gwtctrl_sections_dialog_link_section_count_1();
    } else {
      sectionsHtml = i18n.core.gwtctrl_sections_dialog_link_section_count_0();
    }
    
    this.setHTML(sectionsHtml);
  }
  
  ////////////////////////////////////////////////
  // HasValue<SectionsEditData> impl
  ////////////////////////////////////////////////

  @Override
  public SectionsEditData getValue() {
    // Returns this object, not a copy, so later edits change the value that handlers already
    // received.
    return this;
  }

  @Override
  public void setValue(SectionsEditData value) {
    this.setValue(value, true);
  }

  @Override
  public void setValue(SectionsEditData value, boolean fireEvents) {
    this.setValue(value.getSectionListSerialization(), value.getCount(), fireEvents);
  }

  private final void setValue(String sectionListSerialization, int count, boolean fireEvents) {
    // The fields are assigned before updateCountDisplay, which reads count.
    this.sectionListSerialization = sectionListSerialization;
    this.count = count;
    
    this.updateCountDisplay();
    
    if (fireEvents) {
      ValueChangeEvent.fire(this, getValue());
    }
  }

  /////////////////////////////////////////
  // HasName
  /////////////////////////////////////////
  
  @Override
  public void setName(String nameAttributeValue) {
    this.name = nameAttributeValue;
  }

  @Override
  public String getName() {
    return this.name;
  }
}
