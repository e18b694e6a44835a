/*
 * Supplies the item flavour of the view action listing: the actions the view offers for items,
 * wrapped with the item display name, icon and visibility flag, and bound to the current item's
 * id.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * iterator for the viewactions available for the current item.
 *
 * @see ViewActionsTag
 */
public class ViewActionsItem
		extends ViewActionsTag {

	public static class Wrapper
			extends ViewActionDisplayWrapper {

		public Wrapper(String actiontype, TractionId cur, ViewActionDisplay disp, String urlExtras) {
			super(actiontype, cur, disp, urlExtras);
		}

		@Override
		public String getDisplayName() {
			return disp.getItemDisplayName();
		}

		@Override
		protected Icon getIconImpl() {
			return disp.getItemIcon();
		}

		@Override
		public boolean show() {
			return disp.showForItems();
		}
	}

	public ViewActionsItem(Configuration config) {
		super(config);
	}

	@Override
	protected ViewActionDisplayIterator getViewActionDisplayIterator(Scope scope, TractionView view) {
		return view.getViewActionsForItems();
	}

	@Override
	protected ViewActionDisplayWrapper wrap(boolean contextmenu, String actiontype, TractionId cur,
	                                        ViewActionDisplay disp, String urlextras) {
		// Without a current item id no wrapper is built and null is returned.
		if (cur == null) {
			return null;
		}
		return new Wrapper(actiontype, cur, disp, urlextras);
	}

	@Override
	public TractionId getCurrent(Scope scope) {
		// Unlike the entry version, a missing item returns null without logging a warning.
		Item cur = scope.getCurrentItem();
		return (cur != null) ? cur.getTractionId() : null;
	}

	/**
	 * Same value as ViewActionTag's item type, whose fallback branch also builds this Wrapper.
	 */
	@Override
	public String getActionType(Scope scope) {
		return ViewActionTag.TYPE_ITEM;
	}

}
