/*
 * Defines the contract shared by schema-built and HTML-template forms: build hooks, validation by
 * Mode, rendering from FormData, and save, template-save, draft-save and cancel requests whose
 * results come back through callbacks. The default methods all derive from submit. Submit fills a
 * fresh map with the current field values, which is wrapped as Options and then exposed as JSON or
 * as a JavaScript object. getFormDataAsJavaScriptObject bundles the editor id, the form name, that
 * state and the properties for JavaScript callers. tryToAddField is the shared step that swaps a
 * field widget into an HTML panel.
 */
package com.bralatix.gwt.forms.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.forms.client.fields.SuggestField;
import com.bralatix.gwt.forms.client.rpc.CancelFormDataResult;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.SaveDraftResult;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.HashMap;
import java.util.Map;

public interface Form extends HasFields, HasFieldValues {
  /**
   * Passed to isValid so a form can apply different rules when saving normally and when saving a
   * template.
   */
  public static enum Mode { NORMAL, TEMPLATE };
  
  /**
   * The element whose id equals the field's "-id" property is replaced by the field widget; true
   * means the swap worked, and callers use it to decide whether to do follow-up work such as tab
   * indexing.
   */
  public static boolean tryToAddField(HTMLPanel formPanel, GetProperty fieldProperties, Field<?> field) {
    String id = fieldProperties.getProperty("-id");
    try {
      formPanel.addAndReplaceElement(field, id);
      return true;
    } catch (RuntimeException e) {
      GwtUtil.logError(e, "Failed to add and replace element for " + field.getName() + " at id=" + id);
      GwtUtil.showAlertMessage("This form has a configuration problem, and may not work as expected.");
    }
    return false;
  }
  
  public Widget getFormWidget();

  public boolean isHtmlForm();
  public HashMap<String, String> getProperties();
  public HashMap<String, String> getDraftProperties();
  public CommonForm getCommon();
  public void doAfterBuild();
  
  public void onGotNewSuggestions(SuggestField field);
  
  public boolean isValid(Mode mode); 
  public void render(FormData data);
  
  // Request the form to save.  Actual saving may be asynchronous.
  public void save(boolean resetting, AsyncCallback<SetFormDataResult> callback);

  // Request the form to save as a template.  Actual saving may be asynchronous.
  public void saveTemplate(boolean resetting, AsyncCallback<SetFormDataResult> callback);

  // Request the form to save its contents (but not validate them).  Actual saving may be asynchronous.
  public void saveDraft(boolean resetting, boolean isAutoSave, AsyncCallback<SaveDraftResult> callback);
  
  // Request the form cancel editing.  Actual cancel may be asynchronous.
  default public void cancel(boolean discardDraft, boolean resetting, AsyncCallback<CancelFormDataResult> callback)
  {
    // By default the cancel work is handed to CommonForm, which receives this form.
    getCommon().cancel(this, discardDraft, resetting, callback);
  }
  
  public void setErrorMessage(String errormsg);
  public void setWarningMessage(String warningMessage);
  
  public String getDefaultFieldClassName();
  
  // Collects the current field values of the form as its state.
  default public Options getStateAsOptions() {
    HashMap<String, String> values = new HashMap<>();
    submit(values); // fill in all the widget values from the form
    return Options.create(values);
  }

  default public JSONObject getStateAsJSONObject() {
    return getStateAsOptions().getJSONObject();
  }
  
  // Exposes the state for JavaScript callers.
  default public JavaScriptObject getStateAsJavaScriptObject() {
    return getStateAsOptions().getJavaScriptObject();
  }
  
  default public JavaScriptObject getFormDataAsJavaScriptObject() {
    JSONObject obj = new JSONObject();
    // The editor id, the "form" property and the state are always written; editTarget is added
    // below only when it is set, so the key is absent otherwise.
    obj.put("id", new JSONString(getCommon().getEditor().getId()));
    obj.put("name", new JSONString(getProperties().get("form")));
    obj.put("state", getStateAsJSONObject());
    obj.put("properties", getPropertiesAsJSONObject());
    TractionId editTarget = getCommon().getEditTargetId();
    if (editTarget != null) obj.put("editTarget", editTarget.asJSONObject());
    return obj.getJavaScriptObject();
  }

  default public JSONObject getPropertiesAsJSONObject() {
    JSONObject properties = new JSONObject();
    for (Map.Entry<String, String> e : getProperties().entrySet()) {
      // Every property becomes a JSON string, so values keep their text form even if they look
      // numeric.
      properties.put(e.getKey(), new JSONString(e.getValue()));
    }
    return properties;
  }
  
  default public String toDebugString() {
    String ret = "";
    // Each part is appended in turn, so a failure leaves whatever was built so far: if
    // getProperties() returns null the result is "", and if only the editor lookup throws it is
    // the form name followed by ":".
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
