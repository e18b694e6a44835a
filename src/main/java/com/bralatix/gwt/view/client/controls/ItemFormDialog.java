package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;

import java.util.HashMap;

/**
 * Base for dialogs that are data-entry forms acting on an item. The form 
 * properties get a default form name and title, and the item is set as 
 * the edit target.
 */
public abstract class ItemFormDialog extends EntryFormDialog {
   
    /** Context item of form as target of directive. */
    protected static final String FORM_PROPERTY_NAME_URL_ENCODED_ITEM_ID = "urlEncodedItemId";
    
    /** 
     * Whether the dialog is top level. Optional, defaults to false.
     * */
    protected static final String FORM_PROPERTY_NAME_TOP_LEVEL = "topLevel"; //$NON-NLS-1$
    
    /** 
     * If getting from the hover menu, then using this URL encoding. 
     */
    protected static final String ACTION_REGION_PROPERTY_NAME_URL_ENCODED_ITEM_ID = "id";
    
    
    /** 
     * Assigns default using provider if neither the title property nor the html property 
     * has a non-blank value. The default is put into the html property.
     * @param formProperties
     * @param provider
     */
    private static final void setDefaultFormTitle(HashMap<String,String> formProperties, FormDialogTitleProvider provider, String itemId) {
        // A blank "title" falls back to "html"; the default is written only when both are null or
        // blank.
        String customFormTitle  = formProperties.get("title");
        if (customFormTitle == null || customFormTitle.trim().isEmpty()) {
            customFormTitle = formProperties.get("html");
        }
        if (customFormTitle == null || customFormTitle.trim().isEmpty()) {
            // The default title goes into "html", not "title".
            formProperties.put("html", provider.getTitle(itemId));
        }
    }
    
    private static final void setDefaultFormName(HashMap<String,String> formProperties, String defaultFormName) {
        String customFormName  = formProperties.get("form");
        if (customFormName == null || customFormName.trim().isEmpty()) {
            // Replaces a missing or blank form name; a non-blank custom name is kept.
            formProperties.put("form", defaultFormName);
        }
    }
    
    
    /**
     * Provides the default dialog title for an item.
     */
    protected static interface FormDialogTitleProvider {
        public String getTitle(String userContext);
    }
    
    
    /** 
     * Form behavior that refreshes the region and hides the dialog after saving. 
     */
    protected class DefaultItemFormEditorHandler extends FormDialog.DefaultFormEditorHandler {
        protected DefaultItemFormEditorHandler() { super(); }

        @Override
        protected void onSaveSuccess(FormEditor fe, SetFormDataResult result) {
            // Refreshes the region before the dialog is hidden.
            ItemFormDialog.this.refreshRegion();
            ItemFormDialog.this.hide();
        };
        
    }


    /** URL encoded id of the target item. */
    protected final String urlEncodedItemId; 

    /** 
     * Value of the "topLevel" form property.
     */
    protected final boolean topLevel; 

    
    /**
     * Builds the form properties: a copy of the given ones with default form name and title, 
     * the edit verb and the decoded item as edit target.
     * 
     * @param formProperties
     * @param urlEncodedItemId
     */
    private static final HashMap<String,String> getFormProperties(HashMap<String,String> formProperties, String urlEncodedItemId, 
                                                                  String defaultFormName, String verbName, FormDialogTitleProvider defaultTitle) {
        // Works on a copy so the caller's map is not changed.
        HashMap<String,String> useProperties = new HashMap<String,String>(formProperties);
        setDefaultFormName(useProperties, defaultFormName);
        // The decoded id serves as both the title key and the edit target.
        String itemId = ViewState.decode(urlEncodedItemId);
        setDefaultFormTitle(useProperties, defaultTitle, itemId);
        // The verb is written as "+:response:" followed by the verb name, replacing any existing
        // edit verbs.
        useProperties.put("edit_verbs", "+:response:" + verbName);
        useProperties.put("edit_targets", itemId);
 
        return useProperties;
    }

    
    /**
     * topLevel is read from the caller's properties before the defaults are applied, and is false
     * when missing.
     */
    protected ItemFormDialog(HashMap<String,String> formProperties, String urlEncodedItemId, String defaultFormName, String verbName, FormDialogTitleProvider defaultTitle) {
        super();
        this.urlEncodedItemId = urlEncodedItemId;
        topLevel = NativeTypeConversion.string2boolean(formProperties.get(FORM_PROPERTY_NAME_TOP_LEVEL), false); 
        setProperties(getFormProperties(formProperties, urlEncodedItemId, defaultFormName, verbName, defaultTitle)); 
    }
    
    @Override
    protected FormEditor.Handler getFormEditorHandler() {
        return new DefaultItemFormEditorHandler();
    }
    
    protected abstract void refreshRegion();
}
