/*
 * Shows the "Add New Glossary Term" action only as a tool; the item, entry and view variants are
 * switched off and have null names. The tool mode is -1 when checkAuthorQ(null) passes and 0
 * otherwise. The popup opens the current URL retyped to NewGlossaryTerm's view type.
 */
package com.bralatix.glossary.view.action;

import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;

class NewGlossaryTermDisplay extends ViewActionDisplay {
	@Override
	public boolean showForItems() {
		return false;
	}

	@Override
	public boolean showForEntries() {
		return false;
	}

	@Override
	public boolean showForView() {
		return false;
	}

	@Override
	public int showToolMode() {
        TractionSecurityManager sm = context.getSecurityManager();
        return sm.checkAuthorQ(null) ? -1 : 0;
	}

	@Override
	public String getItemDisplayName() {
		return null;
	}

	@Override
	public String getEntryDisplayName() {
		return null;
	}

	@Override
	public String getViewDisplayName() {
		return null;
	}

	@Override
	public String getToolDisplayName() {
		return "Add New Glossary Term";
	}

	@Override
	public String getWindowUrl() {
		TractionUrl url = context.getUrl().copy();
		url.setType(NewGlossaryTerm.NEW_GLOSSARY_TERM_VIEW_TYPE);
		return url.toString();
	}

	@Override
	public String getWindowFeatures() {
		// Falls back to a fixed 520 by 600 feature string when the action configuration has no
		// "windowfeatures" value.
		return SimpleProperties.loadString(action.getConfiguration(), "windowfeatures", "scrollbars=no,titlebar=no,resizable=yes,alwaysRaised=yes,menubar=no,location=no,status=no,toolbar=no,directories=no,width=520,height=600");
	}
}
