/*
 * Wraps server-supplied HTML as a panel and turns its named placeholders into live fields. Each
 * entry with a "type" attribute is built by the shared field factory set and swapped into the HTML
 * by element id; an optional "-submit-" entry becomes a button that reports to the Handler. Values
 * are kept in two groups: named fields in the fields map, and plain HTML inputs that FormUtil
 * reads and writes through filters skipping any name a field owns. Submitting writes both groups
 * into one map or into a ViewState. Rendering fills the plain inputs, then each field, then
 * finishes through CommonForm. When change tracking is on, click, key-up and change events are
 * forwarded to the Handler; tracking is switched off on unload.
 */
package com.bralatix.gwt.forms.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.forms.client.fields.FieldBindings;
import com.bralatix.gwt.forms.client.fields.FieldFactorySet;
import com.bralatix.gwt.forms.client.fields.SaveField;
import com.bralatix.gwt.forms.client.fields.SuggestField;
import com.bralatix.gwt.forms.client.layout.Group;
import com.bralatix.gwt.forms.client.rpc.CancelFormDataResult;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.SaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.props.PutProperty;
import com.bralatix.gwt.traction.client.util.FormUtil;

import java.util.ArrayList;
import java.util.HashMap;

public final class NavigationForm extends HTMLPanel implements Form {
  
  /**
   * Receives changes, new suggestions and submit requests. It must be set through setHandler
   * before any of these arrive, because handler is used without a null check.
   */
  public static interface Handler {
    public void onPossibleFormChange(Element e, Event event);
    public void onGotNewSuggestions(SuggestField field);
    public void onSubmit(NavigationForm form);
  }
  
  /**
   * Supplies no editor. One instance is made per addFormFields call, so all fields of one form
   * share one FieldBindings.
   */
  private static final class NavigationFormContext implements FormContext {

    private final FieldBindings bindings = new FieldBindings();
    
    @Override
    public Editor getEditor() { return null; }

    @Override
    public FieldBindings getBindings() { return bindings; }
  }
  
  private Handler handler;
  private final HashMap<String, Field<?>> fields = new HashMap<>();
  private final CommonForm common;
  
  public NavigationForm (HtmlFormFieldData fieldData, ViewState initialState) {
    super(fieldData.getHtml());
    addStyleName("fm-nav");
    common = new CommonForm(fieldData.getProperties(),
                            fieldData,
                            null, false, null);
    // Must come after common is assigned, because inserting a field calls common.applyTabIndex.
    addFormFields(fieldData);
  }
  
  @Override
  public void onBrowserEvent (Event event) {
    // The normal widget dispatch runs first; forwarding to the Handler is an addition, not a
    // replacement.
    super.onBrowserEvent(event);
    switch (event.getTypeInt()) {
    case Event.ONCLICK:
    case Event.ONKEYUP:
    case Event.ONCHANGE:
      // Any event whose target is a DOM element is forwarded; no check is made that it lies inside
      // this panel.
      Element sourceInside = getEventSourceInsideForm(event);
      if (sourceInside != null) {
        handler.onPossibleFormChange(sourceInside, event);
      }
      break;
    }
  }
  
  private void addFormFields (HtmlFormFieldData fieldData) {
    FieldFactorySet fieldset = FormManager.get();
    FormContext formctx = new NavigationFormContext();
    for (String name : fieldData.getFieldNames()) {
      GetProperty attrs = fieldData.getHtmlFieldProperties(name);
      String type = ParseProperty.asString(attrs, "type", null);
      // Entries without a "type" attribute get no field and stay plain HTML inputs.
      if (type != null) {
        FieldDefinition definition = new FieldDefinition();
        definition.props = ParseProperty.asMap(attrs);
        Field<?> field = fieldset.createField(type, formctx, definition);
        // The factory can return null for a type it cannot build; such a name is not registered,
        // so the plain-input filters do not exclude it.
        if (field != null) {
          insertField(name, attrs, field);
          // Registered even if tryToAddField failed to place the widget, so the field still takes
          // part in submit and render.
          fields.put(name, field);
        }
      }
    }
    GetProperty submitProps = fieldData.getHtmlFieldProperties("-submit-");
    // The submit button is inserted but not put in fields, so it is never submitted or rendered.
    if (submitProps != null) {
      FieldDefinition submit = new FieldDefinition();
      submit.props = ParseProperty.asMap(submitProps);
      SaveField saveField = new SaveField();
      saveField.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          // handler is read at click time, so setHandler may be called after construction.
          handler.onSubmit(NavigationForm.this);
        }});
      insertField("-submit-", submitProps, saveField);
    }
  }
  
  public void setHandler (Handler handler) {
    this.handler = handler;
  }
  
  public void submit(ViewState state) {
    HashMap<String, String> values = new HashMap<>();
    submit(values);
    state.setParameters(values);
  }
  
  @Override
  public void submit(HashMap<String, String> values) {
    // Plain inputs are written first, skipping field-owned names, then each field writes its own
    // values; the two groups therefore never write the same key through the filter.
    FormUtil.visitFormFields(getElement(), nonFieldValuesAsPutProperty(values));
    for (Field<?> field : fields.values()) {
      field.submit(values);
    }
  }
  
  private final PutProperty nonFieldValuesAsPutProperty (final HashMap<String, String> values) {
    return new PutProperty() {
      @Override
      public void putProperty(String name, String value) {
        if (!fields.containsKey(name)) {
          values.put(name, value);
        }
      }
    };
  }
  
  private void insertField (String name, GetProperty data, Field<?> field) {
    // Attributes are applied before the swap; tab order is set only when the swap succeeded.
    field.applyAttributes(this, data, null);
    if (Form.tryToAddField(this, data, field)) {
      common.applyTabIndex(data, field);
    }
  }
  
  @Override
  public void render(FormData formdata) {
    // Plain inputs are filled from formdata.values, then every field renders from the whole
    // FormData.
    updateFormFields(formdata.values);
    for (Field<?> field : fields.values()) {
      field.render(formdata);
    }
    getCommon().finishRendering();
  }

  @Override
  public void update(UpdatedFormData updatedValues) {
    // An update refreshes only the plain inputs; registered fields keep their current values.
    updateFormFields(updatedValues.values);
  }
  
  private final void updateFormFields (HashMap<String, String> values) {
    FormUtil.updateFormFields(getElement(), nonFieldValuesAsGetProperty(values));
  }

  private final GetProperty nonFieldValuesAsGetProperty (final HashMap<String, String> values) {
    return new GetProperty() {
      @Override
      public final String getProperty (String name) {
        // Example: with values {title, q} and a field named "q", getProperty("q") returns null and
        // getPropertyNames returns only "title".
        if (isAllowed(name)) {
          return values.get(name);
        } else {
          return null;
        }
      }
      @Override
      public final String[] getPropertyNames() {
        ArrayList<String> names = new ArrayList<>();
        for (String name : values.keySet()) {
          if (isAllowed(name)) {
            names.add(name);
          }
        }
        return names.toArray(new String[names.size()]);
      }
      private final boolean isAllowed (String name) {
        // Null names are rejected as well as names owned by a field.
        if (name != null && !fields.containsKey(name)) {
          return true;
        } else {
          return false;
        }
      }
    };
  }

  @Override
  public Widget getFormWidget() { return this; }

  @Override
  public boolean isHtmlForm() { return true; }

  @Override
  public HashMap<String, String> getProperties() { return null; }

  @Override
  public HashMap<String, String> getDraftProperties() { return null; }

  @Override
  public CommonForm getCommon() { return common; }
  
  @Override
  public void save(boolean resetting, AsyncCallback<SetFormDataResult> callback) {
    // Saving skips validation and CommonForm: the form goes straight to the Handler, just as a
    // click on the submit button does.
    handler.onSubmit(this);
  }

  @Override
  public void saveTemplate(boolean resetting, AsyncCallback<SetFormDataResult> callback) {
  }

  @Override
  public void saveDraft(boolean resetting, boolean isAutoSave, AsyncCallback<SaveDraftResult> callback) {
  }

  @Override
  public void cancel(boolean discardDraft, boolean resetting, AsyncCallback<CancelFormDataResult> callback) {
  }

  @Override
  public void addField(Field<?> field, SchemaElement definition) {
    // nothing to do
  }
  
  @Override
  public void addGroup(Group<?, ?> group, FieldGroupDefinition definition) {
    // nothing to do
  }

  @Override
  public void addWidget(Widget widget, SchemaElement definition) {
    // Unlike addField and addGroup, extra widgets are appended to the panel.
    add(widget);
  }

  @Override
  public void onAfterAllFieldsAdded() {
    // nothing to do
  }

  @Override
  public void doAfterBuild() {
    // nothing to do
  }

  @Override
  public void reset(FormData data, boolean clear) {
    // nothing to do
  }

  @Override
  public boolean isValid(Mode mode) {
    // No validation is done here; every mode passes.
    return true;
  }

  public void setTrackFormChanges (boolean enabled) {
    if (enabled) {
      setupChangeTracker();
    } else {
      shutdownChangeTracker();
    }
  }
  
  private void setupChangeTracker() {
    // Sinking these three events is what makes onBrowserEvent receive them and forward changes.
    sinkEvents(Event.ONCLICK | Event.ONKEYUP | Event.ONCHANGE);
  }

  private void shutdownChangeTracker() {
    System.err.println("Removed the change tracker.");
    unsinkEvents(Event.ONCLICK | Event.ONKEYUP | Event.ONCHANGE);
  }
  
  @Override
  protected void onUnload() {
    super.onUnload();
    // Tracking stops on unload, so a panel that is attached again does not forward events until
    // setTrackFormChanges(true) is called.
    shutdownChangeTracker();
  }
  
  private Element getEventSourceInsideForm (Event event) {
    EventTarget target = event.getEventTarget();
    if (Element.is(target)) {
      return Element.as(target);
    }
    return null;
  }

  @Override
  public void onGotNewSuggestions(SuggestField field) {
    handler.onGotNewSuggestions(field);
  }

  @Override
  public void setErrorMessage(String errormsg) {
    Window.alert(errormsg);
  }

  @Override
  public void setWarningMessage(String warningMessage) {
    Window.alert(warningMessage);
  }

  @Override
  public String getDefaultFieldClassName() {
    // This form has no default field class.
    return null;
  }
}
