/*
 * An entry form dialog that, once a save succeeds, runs the base save handling and then opens a
 * follow-up form dialog. The follow-up dialog is built from the save result's properties whose
 * keys start with "next_", with that prefix removed. Subclasses of the handler can override
 * getNextFormProperties or getNextFormDialog to change what opens next.
 */
package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.regions.client.ActionRegion;

import java.util.HashMap;
import java.util.Map;

public class EntryFormSetupFormDialog extends EntryFormDialog {

    /**
     * Copies each entry whose key begins with "next_" into a new map, cutting the five-character
     * prefix; for example "next_form"="notes" becomes "form"="notes". Null keys and all other keys
     * are dropped, so an empty or unprefixed input gives an empty map.
     */
    public static final HashMap<String,String> getDefaultNextFormProperties(HashMap<String,String> resultProps)
    {
	HashMap<String,String> nextFormProperties = new HashMap<String,String>();

	for (Map.Entry<String,String> e : resultProps.entrySet())
	{
	    String key = e.getKey();
	    if (key != null && key.startsWith("next_"))
	    {
		nextFormProperties.put(key.substring(5), e.getValue());
	    }
	}
	return nextFormProperties;
    }

    public EntryFormSetupFormDialog(HashMap<String,String> properties) {
	super(properties);
    }
    public EntryFormSetupFormDialog(HashMap<String,String> properties,ActionRegion actionRegion) {
	super(properties, actionRegion);
    }
    public EntryFormSetupFormDialog(HashMap<String,String> properties,HashMap<String,String> defaults) {
	super(properties, defaults);
    }
    /**
     * Handing this handler to the form editor is what chains a successful save to the next dialog.
     */
    protected FormEditor.Handler getFormEditorHandler() {
	return new EntryFormSetupFormDialogHandler();
    }

    protected class EntryFormSetupFormDialogHandler extends EntryFormDialog.DefaultEntryFormEditorHandler {

	protected EntryFormSetupFormDialogHandler() {
	    super();
	}

	@Override
	protected void onSaveSuccess(FormEditor fm,SetFormDataResult result) {
	    // The base handling runs first, and only then is the next dialog rendered.
	    super.onSaveSuccess(fm, result);
	    FormDialog newFormDialog = getNextFormDialog(result.properties);
	    newFormDialog.render();
	}

	protected FormDialog getNextFormDialog(HashMap<String,String> resultProps){
	    return FormDialog.createFormDialog(getNextFormProperties(resultProps));
	}
	
	protected HashMap<String,String> getNextFormProperties(HashMap<String,String> resultProps){
	    return getDefaultNextFormProperties(resultProps);
	}
    }
}
