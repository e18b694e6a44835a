/*
 * Common base for primary and secondary section tabs; it binds NavItem to AbstractSectNav and
 * passes every construction argument straight through.
 */
package com.bralatix.gwt.view.client.controls;

/**
 * Base class for section navigation tabs.
 *
 */
public abstract class SectNavItem extends NavItem<AbstractSectNav> {

	SectNavItem(String text, String name, OnClick onClick, boolean isUnderMore, String cls, String iconClass) {
		super(text, name, onClick, isUnderMore, cls, iconClass);
	}


}
