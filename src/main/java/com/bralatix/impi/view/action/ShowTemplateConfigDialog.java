/*
 * Offers an action that takes the user to an Impi! template editor view, either as a popup window
 * opened from the tool or as a server-side redirect. Both paths call getViewType, which picks the
 * per-project editor for admins of the request's single project, the defaults editor for server
 * admins, and nothing for anyone else. The chosen view type is set on a copy of the request URL,
 * so the URL's other parts stay as they were.
 */
package com.bralatix.impi.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

/**
 * ShowTemplateConfigDialog is a ViewAction which shows the page for the configuration,
 * modification and update of the templates associated to an Impi! instance.
 *
 */
public final class ShowTemplateConfigDialog extends ViewAction {
	private static final String VIEW_TYPE_PROJECT = "impi_templates";
	private static final String VIEW_TYPE_DEFAULTS = "impi_templates_defaults";
	public ShowTemplateConfigDialog(Configuration config) {
		super(config);
	}
	private final class Display extends AbstractViewActionDisplay {
		Display(Context context) {
			super(context);
		}
		public final int showToolMode() {
			// 0 hides the tool when no editor view is available, -1 opens it in a window
			return getViewType(context) == null ? 0 : -1;
		}
		/**
		 * The action appears only as a tool; this and the next two methods return false for items,
		 * entries and the view.
		 */
		public final boolean showForItems() {
			return false;
		}
		public final boolean showForEntries() {
			return false;
		}
		public final boolean showForView() {
			return false;
		}
		public final String getWindowUrl() {
			String viewType = getViewType(context);
			if (viewType == null) return null;
			// Copying leaves the request's own URL untouched while project and type are replaced.
			TractionUrl url = context.getOriginalUrl().copy();
			Project project = context.getDefaultJournalRequest().getOnlyProject();
			// A null project here can only mean the defaults editor was chosen, because
			// getViewType returned null otherwise and the method already stopped.
			if (project == null) url.setProj("*");
			else url.setProj(project.getKey());
			url.setType(viewType);
			return url.toString();
		}
		public final String getWindowName() {
			return "";
		}
		public final String getWindowFeatures() {
			final String w = "768";
			final String h = "1024";
			StringBuilder b = new StringBuilder();
			b.append("scrollbars=no,");
			b.append("titlebar=no,");
			b.append("resizable=no,");
			b.append("alwaysRaised=no,");
			b.append("menubar=no,");
			b.append("location=no,");
			b.append("status=no,");
			b.append("toolbar=no,");
			b.append("directories=no");
			b.append(",width=").append(w).append(",height=").append(h);
			// The quote-plus fragment works only if this text sits inside a single-quoted script
			// string, where getSizeAndPosition(768,1024) is then evaluated and joined to the
			// features.
			b.append("'+getSizeAndPosition(").append(w).append(',').append(h).append(")+'");
			return b.toString();
		}
	}
	private final class Handler extends RedirectViewActionHandler {
		Handler(Context context) {
			super(context);
		}
		protected final String getRedirectUrl() {
			String viewType = getViewType(context);
			// Unlike the window URL, the redirect keeps the original project, and it throws when
			// the user may use neither editor.
			if (viewType == null) throw new ConfigurationException("No suitable target Impi! template editor view could be determined.");
			TractionUrl url = context.getOriginalUrl().copy();
			url.setType(viewType);
			return url.toString();
		}
	}
	public final boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
		// Reports no configuration error (true would mean one).
		return false;
	}
	public final ViewActionDisplay createActionDisplay(Context context) {
		return new Display(context);
	}
	public final ViewActionHandler createActionHandler(Context context) {
		return new Handler(context);
	}
	/**
	 * Project admin wins: an admin of project P gets impi_templates even if also server admin. A
	 * server admin who is not P's admin, or any request where getOnlyProject is null, gets
	 * impi_templates_defaults. Anyone else gets null, which hides the tool.
	 */
	private final String getViewType(Context context) {
		Project project = context.getDefaultJournalRequest().getOnlyProject();
		if (project == null) {
			if (context.getSecurityManager().checkServerAdminQ()) return VIEW_TYPE_DEFAULTS;
			else return null;
		}
		else {
			if (context.getSecurityManager().checkAdminQ(project)) return VIEW_TYPE_PROJECT;
			else if (context.getSecurityManager().checkServerAdminQ()) return VIEW_TYPE_DEFAULTS;
			else return null;
		}
	}
}
