/*
 * Supplies the entry flavour of the view action listing: the actions a view offers for entries,
 * each wrapped with the entry display name, entry icon and entry visibility flag, and bound to the
 * current entry's id. No wrapper is produced when there is no current entry, and that absence is
 * logged.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;

/**
 * iterator for the viewactions available for the current entry.
 *
 * @see ViewActionTag
 * @see ViewActionsTag
 */
public class ViewActionsEntry
		extends ViewActionsTag {

	protected static final ViewActionDisplay getAction(Scope scope, String actionName) {
		return ServerConfiguration
				.getInstance()
				.getViewFactory()
				.getViewActionDisplay(scope.getContext(), actionName);
	}

	/**
	 * Looks the action up by name through the view factory and adds it only when one was found, so
	 * unknown names are dropped silently.
	 */
	protected static final void addAction(Scope scope, String actionName, Collection<ViewActionDisplay> actions) {
		CollectionsUtil.addIfNotNull(getAction(scope, actionName), actions);
	}

	public static class Wrapper
			extends ViewActionDisplayWrapper {

		public Wrapper(String actiontype, TractionId cur, ViewActionDisplay disp, String urlExtras) {
			super(actiontype, cur, disp, urlExtras);
		}

		@Override
		public String getDisplayName() {
			return disp.getEntryDisplayName();
		}

		@Override
		protected Icon getIconImpl() {
			return disp.getEntryIcon();
		}

		@Override
		public boolean show() {
			return disp.showForEntries();
		}
	}

	public ViewActionsEntry(Configuration config) {
		super(config);
	}

	@Override
	protected ViewActionDisplayIterator getViewActionDisplayIterator(Scope scope, TractionView view) {
		return view.getViewActionsForEntries();
	}

	@Override
	protected ViewActionDisplayWrapper wrap(boolean contextmenu, String actiontype, TractionId cur,
	                                        ViewActionDisplay disp, String urlextras) {
		// Entry actions need a target, so without a current entry id null is returned instead of a
		// wrapper.
		if (cur == null) {
			return null;
		}
		return new Wrapper(actiontype, cur, disp, urlextras);
	}

	@Override
	public TractionId getCurrent(Scope scope) {
		Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		} else {
			return entry.getTractionId();
		}
	}

	/**
	 * Matches the entry type constant that ViewActionTag uses to pick this same wrapper class.
	 */
	@Override
	public String getActionType(Scope scope) {
		return ViewActionTag.TYPE_ENTRY;
	}

}
