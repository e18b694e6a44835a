package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;

import java.util.HashMap;

public abstract class ItemFormDialog extends EntryFormDialog {
  
  
  // //////////////////////////////////////////////////////////////////////////////////////////
  //
  // Form properties
  //
  // //////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * The url-encoded id of the item in context for which this form is being edited.
   */
  protected static final String FORM_PROPERTY_NAME_URL_ENCODED_ITEM_ID = "urlEncodedItemId";
  
  /**
   * Determines whether dialog is being edited as a "top level" widget (outside of other widgets).
   */
  protected static final String FORM_PROPERTY_NAME_TOP_LEVEL = "topLevel";

  
  // //////////////////////////////////////////////////////////////////////////////////////////
  //
  // Action Region properties
  //
  // //////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * The url-encoded id of the item being edited.
   */
  protected static final String ACTION_REGION_PROPERTY_NAME_URL_ENCODED_ITEM_ID = "id";
  
  
  /**
   * A missing, empty or whitespace-only form name is replaced by the default.
   */
  private static final void setDefaultFormName(HashMap<String, String> formProperties, String defaultFormName) {
    String customFormName = formProperties.get("form");
    if (customFormName == null || customFormName.trim().isEmpty()) {
      formProperties.put("form", defaultFormName);
    }
  }
  
  
  private static final void setDefaultFormTitle(HashMap<String, String> formProperties, FormDialogTitleProvider provider, String itemId) {
    // Don't override title specified in the form dialog properties
    String customTitle = formProperties.get("title");
    // An explicit "title" wins, then "html"; only when both are blank is a title generated, and it
    // goes into "html".
    if (customTitle == null || customTitle.trim().isEmpty()) {
      // However, html can also be specified to mean title
      customTitle = formProperties.get("html");
    }
    if (customTitle == null || customTitle.trim().isEmpty()) {
      formProperties.put("html", provider.getTitle(itemId));
    }
  }
  
  
  protected static interface FormDialogTitleProvider {
    public String getTitle(String itemId);
  }

  
  /**
   * Form editor handler that makes sure the action region is refreshed when the form is successfully saved.
   */
  protected class DefaultItemFormEditorHandler extends FormDialog.DefaultFormEditorHandler {
    
    protected DefaultItemFormEditorHandler() {
      super();
    }

    /**
     * Refresh the region first so it shows the saved item, then close the dialog.
     */
    protected void onSaveSuccess(final FormEditor fm, FormResult result) {
      refreshRegion();
      hide();
    }

  }

  
  protected final String urlEncodedItemId;
  protected final boolean topLevel;
  
  
  private static final HashMap<String, String> getFormProperties(
    HashMap<String, String> formProperties,
    String urlEncodedItemId,
    String defaultFormName,
    String verbName,
    FormDialogTitleProvider defaultTitle
  ) {
    // Works on a copy so the caller's map is not changed.
    HashMap<String, String> useProperties = new HashMap<String, String>(formProperties);
    setDefaultFormName(useProperties, defaultFormName);
    // The title, edit verbs and targets all use the decoded id; the field keeps the encoded form.
    String itemId = ViewState.decode(urlEncodedItemId);
    setDefaultFormTitle(useProperties, defaultTitle, itemId);
    // Example: verbName "comment" gives "+:response:comment".
    useProperties.put("edit_verbs", "+:response:" + verbName);
    useProperties.put("edit_targets", itemId);
    return useProperties;
  }
  

  protected ItemFormDialog(HashMap<String, String> formProperties,
                           String urlEncodedItemId,
                           String defaultFormName,
                           String verbName,
                           FormDialogTitleProvider defaultTitle) {
    this.urlEncodedItemId = urlEncodedItemId;
    // A missing or unreadable topLevel value counts as false.
    this.topLevel = NativeTypeConversion.string2boolean(formProperties.get(FORM_PROPERTY_NAME_TOP_LEVEL), false);
    // Build a copy of the properties with the item defaults filled in, then apply it
    setProperties(getFormProperties(
      formProperties, urlEncodedItemId, defaultFormName, verbName, defaultTitle
    ));
  }
  
  
  
  @Override
  protected FormEditor.Handler getFormEditorHandler() {
    return new DefaultItemFormEditorHandler();
  }

  
  /**
   * Must be overridden by subclasses in order to refresh the region after the item is edited.
   */
  protected abstract void refreshRegion();
  

}
