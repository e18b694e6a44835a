/*
 * Offers editing of an entry's worklists as a client-side GWT action keyed "WorklistEdit". The
 * display shows it for entries only to worklist managers, then defers to the inherited
 * single-entry checks. isApplicable accepts entries whose class may belong to normal lists. When
 * the client action is set up it receives the entry's original fqid. There is no server handler:
 * createActionHandler always throws.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * Edit an {@link Entry}'s Worklists assigned.
 */
public final class EntryWorklistsEdit extends AbstractSingleExistingEntryFormLauncherViewAction {
	private static final String GWT_ACTION_KEY = "WorklistEdit";

	private final class Display
			extends AbstractSingleExistingEntryFormLauncherDisplay {
		private Display(final Context context) {
			super(context);
		}

		@Override
		public final String getToolDisplayName() {
			// The tool name and the entry name both use the key "action_WorklistEdit_entry".
			return i18n.core("action_" + GWT_ACTION_KEY + "_entry");
		}

		@Override
		public final String getEntryDisplayName() {
			return i18n.core("action_" + GWT_ACTION_KEY + "_entry");
		}

		@Override
		public final boolean showForEntries() {
			if (!context.getPersonal().getServerPermissions().isWorklistManager()) {
				return false;
			}
			return super.showForEntries();
		}

		@Override
		public final boolean getUseGwtAction() {
			return true;
		}

		@Override
		public final String getGwtActionKey() {
			return GWT_ACTION_KEY;
		}

		@Override
		protected final void setGwtActionProperties(final GetPutProperty gwtActionProps) {
			final Entry entry = getEntry();
			if (null == entry) return;
			// The original id's fqid is used, not the entry's own id. With no entry nothing is put
			// and the property stays unset.
			gwtActionProps.putLongProperty("fqid", entry.getOriginalId().getFqid());
		}
	}

	public EntryWorklistsEdit(final Configuration config) {
		super(config);
	}

	@Override
	public final ViewActionDisplay createActionDisplay(final Context context) {
		return new Display(context);
	}

	@Override
	public final ViewActionHandler createActionHandler(final Context context) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected final boolean isApplicable(final Entry entry) {
		if (entry.getEntryClass().isEligibleForNormalListMembership()) return true;
		return false;
	}
}
