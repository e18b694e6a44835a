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
import com.bralatix.gwt.traction.client.EditorRegistry;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.js.Dialogs;
import com.bralatix.gwt.traction.client.js.RelationshipsEditData;

/**
 * An anchor widget for launching the relationships editor dialog that
 * allows editing of the verbs and targets serialization.
 * 
 */
public class RelationshipDialogLink extends Anchor 
      implements HasValue<RelationshipsEditData>,
                 HasName,
                 RelationshipsEditData {

  /** our editor Id */
  private final String editorId;

  /** the current verbs serialization */
  private String verbs;
  
  /** the current targets serialization */
  private String targets;
  
  /** current relationship count */
  private int count;
  
  /** our HTML name attribute */
  private String name;

  /** registration of our click handler, set on first attach */
  private HandlerRegistration clickRegistration;
  
  public RelationshipDialogLink(String editorId) {
    super();
    
    Dialogs.setupJavascript();

    this.editorId = editorId;

    this.setStyleName("edit-relationships");
  }
  
  /**
   * The click handler is added on the first attach only. The text is refreshed here because values set
   * before attach still need to be shown.
   */
  @Override
  public void onLoad() {
    if (clickRegistration == null) {
      clickRegistration = this.addClickHandler(new ClickHandler() {
        public void onClick(ClickEvent event) {
          openRelationshipsDialog();
        }
      });
    }

    this.updateCountDisplay();
  }

  /**
   * Open the relationships dialog, supplying the dialog the verbs
   * and targets of the current relationships.
   * 
   * The dialog code applies its result through applyNewValueFromEditor,
   * which will fire the value changed event so our attached handlers
   * will be notified.
   */
  private final void openRelationshipsDialog() {
    // If the editor is not in the registry, the project passed is null.
    Dialogs.openRelationshipsDialog(getProject(),
                                    this,
                                    getEditorId(), "");
  }
  
  /**
   * Get the project. If there's no Editor in our EditorRegistry
   * then return null.
   * @return the editor's project, or null
   */
  private final Project getProject() {
    final Editor editor = EditorRegistry.get(editorId);
    if (editor == null) {
      return null;
    } else {
      return editor.getProject();
    }
  }
  
  /**
   * @return the Editor Id that we're registered with.
   */
  public final String getEditorId() {
    return editorId;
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
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<RelationshipsEditData> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  /////////////////////////////////////////
  // RelationshipsEditData
  /////////////////////////////////////////
  
  @Override
  public String getVerbs() {
    return this.verbs;
  }

  @Override
  public String getTargets() {
    return this.targets;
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
  public void applyNewValueFromEditor(String newVerbs, String newTargets,
      int newCount) {
    this.setValue(newVerbs, newTargets, newCount, true);
  }
  
  ////////////////////////////////////////////////
  // HasValue<RelationshipsEditData> impl
  ////////////////////////////////////////////////
  
  @Override
  public RelationshipsEditData getValue() {
    // Returns this object, not a copy, so handlers see later changes to it as well.
    return this;
  }

  @Override
  public void setValue(RelationshipsEditData value) {
    this.setValue(value, true);
  }

  /**
   * Copies the fields out of value; value must not be null.
   */
  @Override
  public void setValue(RelationshipsEditData value, boolean fireEvents) {
    this.setValue(value.getVerbs(), value.getTargets(), value.getCount(),
                  fireEvents);
  }

  private final void setValue(String verbs, String targets, int count, boolean fireEvents) {
    // The fields are assigned before updateCountDisplay, which reads count.
    this.count = count;
    this.verbs = verbs;
    this.targets = targets;

    updateCountDisplay();
    if (fireEvents) {
      ValueChangeEvent.fire(this, getValue());
    }
  }
  
  /**
   * Update the display to show the current number of relationships
   */
  private final void updateCountDisplay() {

    String relationshipsHtml;
    
    // Zero and negative counts both show the "0" text, and only counts above 1 use the n-form
    // message.
    if (this.count > 1) {
      relationshipsHtml = i18nMsg.core.gwtctrl_relationships_dialog_link_relationship_count_n(
        String.valueOf(this.count));
    } else if(this.count == 1) {
      relationshipsHtml = i18n.core.gwtctrl_relationships_dialog_link_relationship_count_1();
    } else {
      relationshipsHtml = i18n.core.gwtctrl_relationships_dialog_link_relationship_count_0();
    }
    
    this.setHTML(relationshipsHtml);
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
