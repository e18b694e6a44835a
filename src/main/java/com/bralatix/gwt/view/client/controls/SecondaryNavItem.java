/*
 * Second-level section tab with no behaviour of its own. CREATOR and the two factories build it
 * either from a url, script and target frame or from a click handler, and PrimaryNavItem passes
 * CREATOR to AbstractSectNav.createTabs to build its sub items. Unlike PrimaryNavItem's creator,
 * this one defines no onCreated override.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickHandler;

/**
 * Represents a secondary navigation tab.
 */
public final class SecondaryNavItem extends SectNavItem {

	public static final NavItem.Creator<SecondaryNavItem> CREATOR = new NavItem.AbstractCreator<SecondaryNavItem>() {
		// Tabs made through the creator from a click handler always get isUnderMore false.
		public final SecondaryNavItem createInstanceForClickHandler(String text, String name, ClickHandler onClick) {
			return SecondaryNavItem.createInstanceForClickHandler(text, name, onClick, false);
		}

		final SecondaryNavItem createImpl(String text, String name, String link, String js, String targetFrameName, boolean isUnderMore, String widgetClass, String iconClass) {
			return SecondaryNavItem.createInstance(text, name, link, js, targetFrameName, isUnderMore, widgetClass, iconClass);
		}
	}; 

	public static final SecondaryNavItem createInstance(String text, String name, String url, String js, String targetFrameName, boolean isUnderMore, String widgetClass, String iconClass) {
		return new SecondaryNavItem(text, name, createOnClick(url, js, targetFrameName), isUnderMore, widgetClass, iconClass);
	}

	public static final SecondaryNavItem createInstanceForClickHandler(String text, String name, ClickHandler handler, boolean isUnderMore) {
		// Tabs built from a click handler have no widget or icon class.
		return new SecondaryNavItem(text, name, createOnClick(handler), isUnderMore, null, null);
	}

	SecondaryNavItem(String text, String name, OnClick onClick, boolean isUnderMore, String widgetClass, String iconClass) {
		super(text, name, onClick, isUnderMore, widgetClass, iconClass);
	}
}
