/*
 * A top-level section tab whose JSON definition may hold an "s" array of secondary tabs. When it
 * becomes current it fills the section nav's secondary area with those tabs, marks the best match
 * "current" and flags the last one, or hides the area when it has none. CREATOR builds the tab and
 * then adds the sub items.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a primary navigation tab.
 *
 */
public final class PrimaryNavItem extends SectNavItem {

	/**
	 * Builds tabs through the static factories; onCreated adds sub items only when the "s" value
	 * yields an array.
	 */
	public static final NavItem.Creator<PrimaryNavItem> CREATOR = new NavItem.AbstractCreator<PrimaryNavItem>() {
		public final PrimaryNavItem createInstanceForClickHandler(String text, String name, ClickHandler onClick) {
			return PrimaryNavItem.createInstanceForClickHandler(text, name, onClick, false);
		}
		
		final PrimaryNavItem createImpl(String text, String name, String link, String js, String targetFrameName, boolean isUnderMore, String widgetClass, String iconClass) {
			return PrimaryNavItem.createInstance(text, name, link, js, targetFrameName, isUnderMore, widgetClass, iconClass);
		}
		
		final void onCreated(JSONObject obj, PrimaryNavItem item) {
			JSONArray subtabs = Options.getArray(obj.get("s"));
			if (subtabs != null) {
				item.createSubItems(subtabs);
			}
		}
	}; 
	
	/**
	 * Stays null until createSubItems; hasSubItems tests only for null, so an empty "s" array
	 * counts as having sub items, although onSetCurrent hides the secondary area for it.
	 */
	private ArrayList<SecondaryNavItem> subItems;
	
	public static final PrimaryNavItem createInstance(String text, String name, String url, String js, String targetFrameName, boolean isUnderMore, String cls, String iconClass) {
		return new PrimaryNavItem(text, name, createOnClick(url, js, targetFrameName), isUnderMore, cls, iconClass);
	}

	public static final PrimaryNavItem createInstanceForClickHandler(String text, String name, ClickHandler handler, boolean isUnderMore) {
		return new PrimaryNavItem(text, name, createOnClick(handler), isUnderMore, null, null);
	}

	private PrimaryNavItem(String text, String name, OnClick onClick, boolean isUnderMore, String cls, String iconClass) {
		super(text, name, onClick, isUnderMore, cls, iconClass);
	}

	public void createSubItems(JSONArray subTabs) {
		// Each call replaces any earlier list.
		subItems = new ArrayList<SecondaryNavItem>();
		AbstractSectNav.createTabs(subTabs, SecondaryNavItem.CREATOR, subItems, null);
	}
	
	public boolean hasSubItems() {
		if (subItems == null)
			return false;
		else
			return true;
	}
	
	public void setIconStyleName(String iconClass) {
	}
	
	public SecondaryNavItem getBestMatchingSubItem(ViewState state, boolean forceSelection) {
		return AbstractSectNav.getBestMatch(state, subItems, forceSelection);
	}
	
	@Override
	void onSetCurrent(AbstractSectNav sectNav, boolean isCurrent, String currentStyleName, ViewState viewState) {
		// make sure this tab is actually current
		if (!isCurrent)
			return;
		
		// we have sub items, so let's populate the secondary area
		if (subItems != null && !subItems.isEmpty()) {
			// Selection is not forced here; the result is compared by identity below.
			SecondaryNavItem bestSubItem = getBestMatchingSubItem(viewState, false);
		
			// fill the secondary area and mark the best matching sub item current
			sectNav.secondary.clear();
			for (Iterator<SecondaryNavItem> iter = subItems.iterator(); iter.hasNext();) {
				SecondaryNavItem subItem = iter.next();
				sectNav.secondary.add(subItem);
				// At most the one item identical to bestSubItem is current; all others are set not
				// current.
				subItem.setCurrent(sectNav, (bestSubItem == subItem), "current", viewState);
				// Only the final item in the list is flagged last.
				subItem.setLast(!iter.hasNext());
			}
			
			// display the secondary area
			sectNav.secondary.setVisible(true);
		}
		
		// we don't have sub items, so just hide the secondary area
		else {
			sectNav.secondary.setVisible(false);
		}
	}

}
