/*
 * Decides whether to offer erasing the entry in scope or, failing that, anything in the default
 * journal's projects, and where to send the user who picks it. The display answers every
 * visibility question from one shouldShowErase chain. It opens the current URL retyped as "erase"
 * and feeds the client-side "Delete" action with the target entry's ids. The handler forwards to
 * the "erase" view. Entries whose type needs an administrator to erase are never offered here.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.util.SequencedCollection;

/*
 * Check access and redirect to erase modal window.
 */

public final class Erase extends ViewAction {

	private final class EraseDisplay extends AbstractViewActionDisplay {
		private EraseDisplay(final Context context) {
			super(context);
		}

		// Return true if the given entry should show Erase 
		// dialog and hence should show the Erase tool.
		private final boolean shouldShowErase(final Entry entry)
		{
			// Admin-only types return false even when the entry's own permissions would allow
			// erasing.
			if (Entry.Type.requiresAdministratorToErase(entry.getEntryType())) {
				// admin required.
				return false;
			} else {
				// regular.
				return (entry.getPermissions().canErase());
			}
		}


		/**
		 * One project is checked by itself; an empty or multi-project journal is checked by
		 * passing null instead of a project.
		 */
		private final boolean shouldShowErase(final SequencedCollection<? extends Project> projects)
		{
				if (1 == projects.size()) {
					return context.getSecurityManager().checkEraseQ(projects.getFirst());
				} else {
					return context.getSecurityManager().checkEraseQ(null);
				}
			
		}

		// return true if, given current scope, entry or journal, it is
		// okay to show "Erase" tool.
		private boolean shouldShowErase()
		{
			// An entry in scope or view takes precedence; the journal's projects are consulted
			// only when there is none.
			final Entry main = getEntryFromScopeOrView();
			if (null != main) {
				return shouldShowErase(main);
			} else {
				// Need a journal with at least one project with ERASE.
				if (shouldShowErase(context.getDefaultJournalRequest().getProjects())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Uses the same test as the entry branch of shouldShowErase, with no journal fallback, so
		 * GWT properties are filled only for a concrete erasable entry.
		 */
		private final Entry getEraseableEntry() {
			final Entry main = getEntryFromScopeOrView();
			if (null != main && shouldShowErase(main)) {
				return main;
			}
			return null;
		}

		@Override
		public int showToolMode() {
			// Returns 3 when erasing may be shown, otherwise 0.
			return shouldShowErase() ? 3 : 0;
		}

		@Override
		public boolean showForItems() {
			// Never listed for items, even though getItemDisplayName is defined.
			return false;
		}

		@Override
		public boolean showForEntries() {
			return shouldShowErase();
		}

		@Override
		public boolean showForView() {
			return shouldShowErase();
		}

		@Override
		public String getItemDisplayName() {
			return getEntryDisplayName();
		}

		@Override
		public String getEntryDisplayName() {
			return this.getTargetEntryDisplayName("action_Erase_entry", getToolDisplayName());
		}

		@Override
		public String getViewDisplayName() {
			return i18n.core("action_Erase_view");
		}

		@Override
		public String getToolDisplayName() {
			return i18n.core("action_Erase_tool");
		}

		@Override
		public String getWindowUrl() {
			final TractionUrl url = this.context.getUrl().copy();
			// Keeps the current URL's parameters and changes only the view type, to "erase".
			url.setType("erase");
			return url.toString();
		}

		@Override
		public String getWindowFeatures() {
			return ViewActionDisplay.findWindowFeatures(this.context.getUserAgent(),
					"erase_window_features", "erase_window_width", "erase_window_height");
		}

		@Override
		public final boolean getUseGwtAction() {
			return true;
		}

		@Override
		protected final void setGwtActionProperties(final GetPutProperty gwtActionProps) {
			final Entry entry = getEraseableEntry();
			// Without an erasable entry no properties are written.
			if (null == entry) return;
			final TractionId id = entry.getTractionId();
			SimpleProperties.saveLong(gwtActionProps, "fqid", id.getFqid());
			SimpleProperties.saveInt(gwtActionProps, "projId", id.getProject().getId());
			SimpleProperties.saveString(gwtActionProps, "projName", id.getProject().getName());
			SimpleProperties.saveInt(gwtActionProps, "rec", id.getEntry());
			// "exact" is written, as 1, only for exact entries; for other entries the key is left
			// out rather than set to 0.
			if (entry.isExact()) SimpleProperties.saveInt(gwtActionProps, "exact", 1);
		}

		@Override
		public final String getGwtActionKey() {
			// The client-side key is "Delete", while the server view and strings use "erase".
			return "Delete";
		}
	}

	private final class EraseHandler extends RedirectViewActionHandler {

		private EraseHandler(final Context context) {
			super(context);
		}

		@Override
		protected final String getRedirectUrl() {
			return getForwardActionToViewUrl("erase").toString();
		}

	}

	public Erase(final Configuration config) {
		super(config);
	}

	@Override
	public ViewActionDisplay createActionDisplay(final Context context) {
		return new EraseDisplay(context);
	}

	@Override
	public ViewActionHandler createActionHandler(final Context context) {
		return new EraseHandler(context);
	}
}
