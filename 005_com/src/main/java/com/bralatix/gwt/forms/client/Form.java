package com.bralatix.gwt.forms.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.forms.client.fields.SuggestField;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Form Interface which all forms must implement.
 */
public interface Form extends HasFields, HasFieldValues  {


   public static enum Mode {
      NORMAL,
      TEMPLATE};

   /**
    * Replaces the element whose id is given by the field's "-id" property with the field.
    * @return true if the field was added, false if the form markup has a problem.
    */
   public static boolean tryToAddField(HTMLPanel formPanel, GetProperty fieldProperties, Field<?> field) {
      // The "-id" property names the placeholder element in the form markup that the field
      // replaces.
      String ref = fieldProperties.getProperty("-id");
      try {
         formPanel.addAndReplaceElement(field, ref);
         return true;
      } catch (RuntimeException exception) {
         GwtUtil.logError(exception,"Failed to add and replace element for "+field.getName()+" at id="+ref);
         GwtUtil.showAlertMessage("This form has a configuration problem, and may not work as expected.");
         return false;
      }
   }

   public Widget getFormWidget();

   public boolean isHtmlForm();

   public HashMap<String, String> getProperties();

   /**
    * @return The draft properties of this form.
    */
   public HashMap<String, String> getDraftProperties();


   public CommonForm getCommon();

   public void doAfterBuild();

   /**
    * Called when a suggest field finds new suggestions.
    * @param field The field which has been updated.
    */
   public void onGotNewSuggestions(SuggestField field);

   public boolean isValid(Mode mode);


   /**
    * Render values into this form from the specified FormData.
    *
    * It is important to call CommonForm.finishRendering() after this is finished
    * so the form state (html etc) can be fully synced up with the UI.
    *
    * @param data
    */
   public void render(FormData data);

   /**
    * Save the contents of the form.
    * @param callback The callback for the save result.
    */
   public void save(final AsyncCallback<FormResult> callback);

   /**
    * Save the contents of the form as a template.
    * @param callback The callback for the save result.
    */
   public void saveTemplate(AsyncCallback<FormResult> callback);

   /**
    * Save the contents of the form as a draft.
    * @param callback The callback for the save result.
    */
   public void saveDraft(boolean manual, AsyncCallback<SaveDraftResult> callback);

   /**
    * Send a cancel request for this form.
    * @param callback The callback for the cancel result.
    */
   public void cancel(AsyncCallback<PersonalDraft> callback);


   public void setErrorMessage(final String errormsg);

   public void setWarningMessage(final String warningMessage);

   public String getDefaultFieldClassName();


   /**
    * Collects current values through submit into a fresh map, so fields only add entries and never
    * see leftover state.
    */
   public default Options getStateAsOptions() {
      HashMap<String,String> values = new HashMap<String,String>();
      submit(values);
      return Options.create(values);
   }

   public default JSONObject getStateAsJSONObject() {
      return getStateAsOptions().getJSONObject();
   }


   public default JavaScriptObject getStateAsJavaScriptObject() {
      return getStateAsOptions().getJavaScriptObject();
   }


   public default JavaScriptObject getFormDataAsJavaScriptObject() {
      JSONObject obj = new JSONObject();
      // Throws if getCommon() or its editor is null.
      obj.put("id", new JSONString(getCommon().getEditor().getId()));
      // If getProperties() has no "form" key, the JSONString is built from a null value.
      obj.put("name", new JSONString(getProperties().get("form")));
      obj.put("state",getStateAsJSONObject());
      obj.put("properties",getPropertiesAsJSONObject());
      TractionId editTarget = getCommon().getEditTargetId();
      // The edit target is optional and is left out of the object entirely when absent.
      if (editTarget != null) {
         obj.put("editTarget", editTarget.asJSONObject());
      }
      return obj.getJavaScriptObject();
   }

   /**
    * Copies every property as a JSON string; keys keep the map's unordered iteration.
    */
   public default JSONObject getPropertiesAsJSONObject() {
      JSONObject properties = new JSONObject();
      for (Map.Entry<String,String> e : getProperties().entrySet()) {
         properties.put(e.getKey(), new JSONString(e.getValue()));
      }
      return properties;
   }

   /**
    * Return some information that can be used to debug this form.
    * @return The form name and editor id, separated by ':'.
    */
   public default String toDebugString() {
      String ret = "";
      try {
         ret += getProperties().get("form");
         ret += ":";
         ret += getCommon().getEditor().getId();
      } catch (Exception e) {
         System.err.println("Failed to create debug string");
      }
      return ret;
   }


}
