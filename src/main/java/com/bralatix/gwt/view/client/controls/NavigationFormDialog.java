/*
 * Form dialog that, after a successful save, closes itself and navigates to the URL in the
 * result's "new_url" property. The constructors make sure the "url" property holds the current
 * view's query URL before the base dialog sees the properties. Templates and deletion are turned
 * off for these forms.
 */
package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;

import java.util.HashMap;

public class NavigationFormDialog extends FormDialog {
	
	protected static final String PROP_NAME_URL = "url";
	
	protected static final String PROP_NAME_NEW_URL = "new_url";

	/**
	 * A missing or blank "new_url" logs an error, shows an alert and does not navigate. Otherwise
	 * the URL is parsed into a ViewState and handed to ViewEngine.navigate.
	 */
	public static final void navigateToNewUrl(SetFormDataResult result) {
		String url = result.properties.get(PROP_NAME_NEW_URL);
		if (url == null || url.trim().isEmpty()) {
			GwtUtil.logError(new NullPointerException(), "Missing "+PROP_NAME_NEW_URL+" in response.");
			GwtUtil.showAlertMessage("The server sent an incomplete response.");
			return;
		}
		
		ViewState state = ViewState.fromLocalUrl(url);
		GwtUtil.consoleInfo("Navigating to new URL "+url+" ("+state.toString()+")");
		ViewEngine.navigate(state);
	}
	
	/**
	 * A null map is replaced by a new one; otherwise the caller's map is changed in place. An
	 * existing "url" key is kept even if its value is null.
	 */
	private static final HashMap<String, String> getProperties(HashMap<String, String> properties) {
		if (properties == null) {
			properties = new HashMap<String, String>();
		}
		if (!properties.containsKey(PROP_NAME_URL)) {
			properties.put(PROP_NAME_URL, ViewEngine.state.toQueryUrl());
		}
		return properties;
	}
	
	protected class NavigationFormEditorHandler extends DefaultFormEditorHandler {
		
		protected NavigationFormEditorHandler() {
			super();
		}
		
		@Override
		protected void onSaveSuccess(FormEditor fm, SetFormDataResult result) {
			// The dialog is hidden before navigation starts.
			NavigationFormDialog.this.hide();
			navigateToNewUrl(result);
		}
	}

	/**
	 * Creates the dialog with the given properties, adding the current URL when it is
	 * missing, and no action region.
	 */
	public NavigationFormDialog(HashMap<String, String> properties) {
		this(properties, null);
	}

	/**
	 * Creates the dialog with the given properties, adding the current URL when it is
	 * missing, and the given action region.
	 */
	public NavigationFormDialog(HashMap<String, String> properties, ActionRegion actionRegion) {
		// The static helper runs before the superclass constructor, so the base dialog already
		// receives the "url" entry.
		super(getProperties(properties), actionRegion);
	}
	
	@Override
	protected FormEditor.Handler getFormEditorHandler() {
		return new NavigationFormEditorHandler();
	}
	
	@Override
	protected final String getTemplateId() { return null; }

	@Override
	protected final boolean isTemplate(FormData data) { return false; }

	@Override
	protected final boolean canDelete(FormData data) { return false; }
	
}
