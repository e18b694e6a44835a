/*
 * A form dialog that, after a successful save, closes itself and navigates to the URL the server
 * returns in the new_url result property. Construction makes sure the properties map carries a url
 * entry, defaulting it to the current view state as a query URL. Templates and deletion are turned
 * off.
 */
package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;

import java.util.HashMap;

public class NavigationFormDialog
extends FormDialog
{


	protected static final String PROP_NAME_URL = "url";

	protected static final String PROP_NAME_NEW_URL = "new_url";

	public static final void navigateToNewUrl(FormResult result) {
		String url = result.properties.get(PROP_NAME_NEW_URL);
		// A missing or blank new_url is logged as an error and shown to the user as an alert, and
		// no navigation happens.
		if (url == null || url.trim().isEmpty()) {
			GwtUtil.logError(new NullPointerException(), "Missing new_url in response.");
			GwtUtil.showAlertMessage("The server sent an incomplete response.");
			return;
		}
		ViewState state = ViewState.fromLocalUrl(url);
		GwtUtil.consoleInfo("Navigating to new URL " + url + " (" + state.toString() + ")");
		ViewEngine.navigate(state);
	}

	/**
	 * A null map is replaced with a new one. A map that is passed in is changed in place, and any
	 * url the caller already set is kept.
	 */
	private static final HashMap<String, String> getProperties(HashMap<String, String> properties) {
		if (properties == null) {
			properties = new HashMap<String, String>();
		}
		if (!properties.containsKey(PROP_NAME_URL))  {
			properties.put(PROP_NAME_URL, ViewEngine.state.toQueryUrl());
		}
		return properties;
	}

	protected class NavigationFormEditorHandler extends FormDialog.DefaultFormEditorHandler {

		protected NavigationFormEditorHandler() {
			super();
		}

		@Override
		protected void onSaveSuccess(FormEditor fm, FormResult result) {
			NavigationFormDialog.this.hide();
			NavigationFormDialog.navigateToNewUrl(result);
		}

	};

	public NavigationFormDialog(HashMap<String, String> properties) {
		this(properties, null);
	}

	public NavigationFormDialog(HashMap<String, String> properties, ActionRegion actionRegion) {
		super(getProperties(properties), actionRegion);
	}

	@Override
	protected FormEditor.Handler getFormEditorHandler() {
		return new NavigationFormEditorHandler();
	}

	@Override
	protected final String getTemplateId() { return null; }

	@Override
	protected final boolean isTemplate(FormData formData) { return false; }

	@Override
	protected final boolean canDelete(FormData formData) { return false; }

}
