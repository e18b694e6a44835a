/*
 * A Form built on server-supplied HTML in which placeholder elements are swapped for real field
 * widgets, and which reports back through a Handler rather than saving itself. The constructor
 * creates the panel from the HTML, then creates fields through FormManager's factories and records
 * them by name, so FormManager.init must have been called first. Submitting merges plain HTML
 * input values with the values of the created fields; rendering pushes values the other way.
 * Change tracking, when enabled, forwards change, keyup and click events to the handler. Many Form
 * operations do nothing here or return null or true.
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
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.props.PutProperty;
import com.bralatix.gwt.traction.client.util.FormUtil;

import java.util.ArrayList;
import java.util.HashMap;

public final class NavigationForm extends HTMLPanel implements Form {

   /**
    * Receives this form's events. It must be set through setHandler before tracked events,
    * suggestions, submit clicks or save calls arrive, because those paths call it without a null
    * check.
    */
   public static interface Handler {

      public void onPossibleFormChange(Element eventSourceInsideForm, Event event);

      public void onGotNewSuggestions(SuggestField field);

      public void onSubmit(NavigationForm form);
   }

   /**
    * Context for fields created here: there is no editor (getEditor returns null), and each
    * instance has its own FieldBindings.
    */
   private static final class NavigationFormContext implements FormContext {
      private final FieldBindings bindings = new FieldBindings();

      @Override
      public Editor getEditor() {
         return null;
      }

      @Override
      public FieldBindings getBindings() {
         return bindings;
      }

   }

   private Handler handler;

   /**
    * Fields created from placeholders, keyed by field name. Names in this map are kept out of the
    * raw HTML value exchange in submit and updateFormFields, so each such field handles its own
    * value.
    */
   private final HashMap<String,Field<?>> fields = new HashMap<String,Field<?>>();

   private final CommonForm common;

   public NavigationForm(HtmlFormFieldData fieldData, ViewState initialState) {
      super(fieldData.getHtml());
      addStyleName("fm-nav");
      this.common = new CommonForm(fieldData.getProperties(),fieldData,null,false,null);

      // Replace the configured placeholders with real fields
      addFormFields(fieldData);
   }


   @Override
   public void onBrowserEvent(Event event) {
      super.onBrowserEvent(event);

      // Only these three event types are forwarded, matching those sunk by setupChangeTracker.
      switch(event.getTypeInt()) {
      case Event.ONCHANGE:
      case Event.ONKEYUP:
      case Event.ONCLICK:
         Element sourceInside = getEventSourceInsideForm(event);
         if (sourceInside != null) {
            handler.onPossibleFormChange(sourceInside,event);
         }
         break;
      }
   }

   private void addFormFields(HtmlFormFieldData fieldData) {
      FieldFactorySet fieldset = FormManager.get();
      FormContext formctx = new NavigationFormContext();
      for (String name : fieldData.getFieldNames()) {
         GetProperty attrs = fieldData.getHtmlFieldProperties(name);
         // Placeholders with no type attribute, or whose type no factory turns into a field, stay
         // as plain HTML and are not recorded in fields.
         String type = ParseProperty.asString(attrs, "type", null);
         if (type != null) {
            FieldDefinition definition = new FieldDefinition();
            definition.props = ParseProperty.asMap(attrs);
            Field<?> field = fieldset.createField(type, formctx, definition);
            if (field != null) {
               insertField(name,attrs,field);
               fields.put(name,field);
            }
         }
      }
      // Insert submit if it exists
      GetProperty submitProps = fieldData.getHtmlFieldProperties("-submit-");
      // The submit button is not recorded in fields, so submit and render skip it; clicking it
      // calls handler.onSubmit.
      if (submitProps != null) {
         FieldDefinition submit = new FieldDefinition();
         submit.props = ParseProperty.asMap(submitProps);
         SaveField saveField = new SaveField();
         saveField.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
               handler.onSubmit(NavigationForm.this);
            }
         });
         insertField("-submit-",submitProps,saveField);

      }
   }

   public void setHandler(Handler handler) {
      this.handler = handler;
   }

   public void submit(final ViewState state) {
      HashMap<String, String> values = new HashMap<String, String>();
      submit(values);
      state.setParameters(values);
   }

   @Override
   public void submit(HashMap<String, String> values) {
      // HTML inputs are visited first and write only names that are not created fields. Each field
      // then writes its own values, so a field value is never overwritten by an HTML input of the
      // same name.
      FormUtil.visitFormFields(this.getElement(), nonFieldValuesAsPutProperty(values));
      for (Field<?> field : fields.values()) {
         field.submit(values);
      }
   }

   private final PutProperty nonFieldValuesAsPutProperty(final HashMap<String, String> values) {
      return new PutProperty() {
         @Override
         public void putProperty(String name, String value) {
            if (!fields.containsKey(name)) {
               values.put(name, value);
            }
         }
      };
   }


   private void insertField(String name, GetProperty data, Field<?> field) {
      // Attributes are applied before the placeholder is replaced, and the tab index is applied
      // only when the replacement succeeded.
      field.applyAttributes(this, data, null);
      if (Form.tryToAddField(this,data,field)) {
         common.applyTabIndex(data, field);
      }
   }

   @Override
   public void render(FormData data) {
      // HTML inputs get the values first, then each field renders from the full data, and
      // finishRendering comes last, as Form.render requires.
      HashMap<String, String> values = data.values;
      updateFormFields(values);
      for (Field<?> field : fields.values()) {
         field.render(data);
      }
      getCommon().finishRendering();
   }

   @Override
   public void update(UpdatedFormData updatedData) {
      // Unlike render, an update reaches only plain HTML inputs; created fields are not given the
      // new values.
      HashMap<String, String> values = updatedData.values;
      updateFormFields(values);
   }

   private final void updateFormFields(HashMap<String, String> values) {
      FormUtil.updateFormFields(this.getElement(), nonFieldValuesAsGetProperty(values));
   }

   private final GetProperty nonFieldValuesAsGetProperty(final HashMap<String, String> values) {
      return new GetProperty() {
         @Override
         public final String getProperty(String name) {
            // Names of created fields, and null, read as null here and are left out of
            // getPropertyNames.
            return this.isAllowed(name) ? values.get(name) : null;
         }

         @Override
         public final String[] getPropertyNames() {
            ArrayList<String> names = new ArrayList<String>();
            for (String name : values.keySet()) {
               if (this.isAllowed(name)) {
                  names.add(name);
               }
            }
            return names.toArray(new String[names.size()]);
         }

         private final boolean isAllowed(String name) {
            return name != null && !fields.containsKey(name);
         }
      };
   }

   @Override
   public Widget getFormWidget() {
      return this;
   }

   @Override
   public boolean isHtmlForm() {
      return true;
   }

   @Override
   public HashMap<String,String> getProperties() {
      return null;
   }

   @Override
   public HashMap<String, String> getDraftProperties() {
      return null;
   }


   @Override
   public CommonForm getCommon() {
      return common;
   }



   @Override
   public void save(AsyncCallback<FormResult> callback) {
      handler.onSubmit(this);
   }


   @Override
   public void addField(Field<?> field, SchemaElement definition) {
   }

   @Override
   public void addGroup(Group<?, ?> group, FieldGroupDefinition groupDefinition) {
   }

   @Override
   public void addWidget(Widget widget, SchemaElement definition) {
      add(widget);
   }
   @Override
   public void onAfterAllFieldsAdded() {
   }


   @Override
   public void doAfterBuild() {
   }


   @Override
   public void reset(FormData data, boolean clear) {
   }


   @Override
   public boolean isValid(Form.Mode mode) {
      return true;
   }


   @Override
   public void saveTemplate(AsyncCallback<FormResult> callback) {

   }


   @Override
   public void saveDraft(boolean manual, AsyncCallback<SaveDraftResult> callback) {

   }


   @Override
   public void cancel(AsyncCallback<PersonalDraft> callback) {

   }

   /**
    * Turns forwarding of change, keyup and click events to the handler on or off by sinking or
    * unsinking those events.
    */
   @SuppressWarnings("unused")
   public void setTrackFormChanges(boolean enabled) {
      if (enabled) {
         setupChangeTracker();
      } else {
         shutdownChangeTracker();
      }
   }

   @SuppressWarnings("unused")
   private void setupChangeTracker() {
      sinkEvents(Event.ONCHANGE | Event.ONKEYUP | Event.ONCLICK);
   }

   @SuppressWarnings("unused")
   private void shutdownChangeTracker() {
      System.err.println("Removed the change tracker.");
      unsinkEvents(Event.ONCHANGE | Event.ONKEYUP | Event.ONCLICK);
   }

   @Override
   protected void onUnload() {
      super.onUnload();
      shutdownChangeTracker();
   }


   private Element getEventSourceInsideForm(Event event) {
      EventTarget target = event.getEventTarget();
      // Only targets that are DOM elements are returned; any other target gives null, and
      // onBrowserEvent then skips the handler.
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
      // There is no message area here, so errors and warnings are both shown as browser alerts.
      Window.alert(errormsg);
   }


   @Override
   public void setWarningMessage(String warningMessage) {
      Window.alert(warningMessage);
   }


   @Override
   public String getDefaultFieldClassName() {
      return null;
   }
}
