/*
 * Opens the export setup window and decides when the Export action is offered. getExportSetupURL
 * derives the setup URL from the current request URL. The display's popup and the handler's
 * redirect both use it, so they land on the same page. Visibility depends only on the EXPORT
 * permission, plus an eligible target when shown for entries. Window size and features come from
 * the user agent's properties.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/*
 * Simply invoke the export setup window
 */

public class Export extends ViewAction {

	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------
	public static final String EXPORT_SETUP_VIEW_TYPE = "exportsetup";
	public static final String EXPORT_SETUP_DIALOG_WINDOW_FEATURES = "exportsetup_dialog_window_features";
	public static final String EXPORT_SETUP_DIALOG_WINDOW_WIDTH = "exportsetup_dialog_window_width";
	public static final String EXPORT_SETUP_DIALOG_WINDOW_HEIGHT = "exportsetup_dialog_window_height";

	/**
	 * Keeps the draft, collection, title, entry id and current-entry parameters and retypes the
	 * view as export setup. It removes the date range, the brief flag, the entry type and author
	 * filters, and the max, min, cvol, ts and tm parameters.
	 */
	public static final String getExportSetupURL(final Context context) {
		final TractionUrl url = context.getUrl().copy();
		url.keepParameter("drafts");
		url.setParameter("type", EXPORT_SETUP_VIEW_TYPE);
		url.keepParameter("collection");
		url.keepParameter("title");
		url.keepParameter("entryid");
		url.keepParameter("curentry");
		url.keepParameter("collection");

		url.removeEdate();
		url.removeSdate();
		url.removeBrief();
		url.removeEntryTypeFilter();
		url.removeAuthorFilter();

		url.removeParameter("max");
		url.removeParameter("min");
		url.removeParameter("cvol");
		url.removeParameter("ts");
		url.removeParameter("tm");

		return url.toString();
	}

	protected class ExportDisplay extends AbstractViewActionDisplay {
		public ExportDisplay(final Context context) {
			super(context);
		}

		@Override
		public boolean showForItems() {
			return false;
		}

		@Override
		public boolean showForEntries() {
			return canExport() && hasNormalActionEligibleTarget();
		}

		@Override
		public boolean showForView() {
			return canExport();
		}

		@Override
		public int showToolMode() {
			// Returns -1 when export is permitted, otherwise 0.
			return canExport() ? -1 : 0;
		}

		protected boolean canExport() {
			return context.getSecurityManager().checkPermissionQ(Permission.EXPORT);
		}

		@Override
		public String getItemDisplayName() {
			return getEntryDisplayName();
		}

		@Override
		public String getEntryDisplayName() {
			return getTargetEntryDisplayName("action_Export_entry", getToolDisplayName());
		}

		@Override
		public String getViewDisplayName() {
			return i18n.core("action_Export_view");
		}

		@Override
		public String getToolDisplayName() {
			// The tool label reuses the view's key "action_Export_view".
			return i18n.core("action_Export_view");
		}

		@Override
		public String getWindowUrl() {
			return getExportSetupURL(context);
		}

		@Override
		public String getWindowFeatures() {
			final UserAgent ua = context.getUserAgent();
			String width = ua.getProperty(EXPORT_SETUP_DIALOG_WINDOW_WIDTH);
			String height = ua.getProperty(EXPORT_SETUP_DIALOG_WINDOW_HEIGHT);
			String features = ua.getProperty(EXPORT_SETUP_DIALOG_WINDOW_FEATURES);
			// Example: features "a", width "600" and height "400" give
			// "a,width=600,height=400'+getSizeAndPosition(600,400)+'". The getSizeAndPosition
			// fragment is added only when both sizes are set, and its quote-plus wrapping splices
			// a script call into a single-quoted string.
			if (width != null) {
				features += ",width=" + width;
			}
			if (height != null) {
				features += ",height=" + height;
			}
			if (width != null && height != null) {
				features += "'+getSizeAndPosition(" + width + "," + height + ")+'";
			}
			return features;
		}

	}

	protected class ExportHandler extends RedirectViewActionHandler {
		public ExportHandler(final Context context) {
			super(context);
		}

		@Override
		protected final String getRedirectUrl() {
			return getExportSetupURL(context);
		}
	}

	public Export(final Configuration config) {
		super(config);
	}

	@Override
	public ViewActionDisplay createActionDisplay(final Context context) {
		return new ExportDisplay(context);
	}

	@Override
	public ViewActionHandler createActionHandler(final Context context) {
		return new ExportHandler(context);
	}
}
