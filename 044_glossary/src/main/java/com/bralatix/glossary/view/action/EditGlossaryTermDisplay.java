/*
 * Supplies the display rules for the "Edit Glossary Term" action. The action is hidden on items
 * and is shown on entries, the view and the tool only when canEdit passes for the view's main
 * entry. Its popup URL is the current URL retyped to the edit-term view. The popup's window
 * features come from the action configuration.
 */
package com.bralatix.glossary.view.action;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;

class EditGlossaryTermDisplay extends ViewActionDisplay {
	public static final String EDIT_GLOSSARY_TERM_VIEW_TYPE = "editterm";
	/**
	 * Passes a null id to checkEditQ when the view has no main entry. Every show method except
	 * showForItems calls this, so each one checks permission again.
	 */
	private boolean canEdit() {
		TractionId entryId = null;
		Entry mainEntry = context.getTractionView().getMainEntry();
		if (mainEntry != null) {
			entryId = mainEntry.getTractionId();
		}
		return context.getSecurityManager().checkEditQ(entryId);
	}
	@Override
	public boolean showForItems() {
		return false;
	}

	@Override
	public boolean showForEntries() {
		return canEdit();
	}

	@Override
	public boolean showForView() {
		return canEdit();
	}

	@Override
	public int showToolMode() {
		// Yields 1 when editing is allowed and 0 otherwise.
		return canEdit() ? 1 : 0;
	}

	@Override
	public String getItemDisplayName() {
		return "Edit Glossary Term";
	}

	@Override
	public String getEntryDisplayName() {
		return "Edit Glossary Term";
	}

	@Override
	public String getViewDisplayName() {
		return "Edit Glossary Term";
	}

	@Override
	public String getToolDisplayName() {
		return "Edit Glossary Term";
	}

	@Override
	public String getWindowUrl() {
		TractionUrl url = context.getUrl().copy();
		// remember the view type the edit window was opened from
		url.setParameter("origtype", context.getUrl().getType());
		url.setType(EDIT_GLOSSARY_TERM_VIEW_TYPE);
		return url.toString();
	}

	@Override
	public String getWindowFeatures() {
		return SimpleProperties.loadString(action.getConfiguration(), "windowfeatures", "scrollbars=no,titlebar=no,resizable=yes,alwaysRaised=yes,menubar=no,location=no,status=no,toolbar=no,directories=no,width=520,height=600");
	}
}
