/*
 * Offers Help on the view and as a tool, never for items or entries. The display's window and the
 * handler's redirect both use the URL generator's help URL for the current context, so both reach
 * the same page. The labels are the literal "Help", not localized strings.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/*
 * Redirect to default help page
 */

public class Help extends ViewAction {

	private class HelpDisplay extends AbstractViewActionDisplay {
		public HelpDisplay(final Context context) {
			super(context);
		}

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
			return true;
		}

		@Override
		public int showToolMode() {
			// Returns -1 in every context; no permission or target is checked.
			return -1;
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
			return "Help";
		}

		@Override
		public String getToolDisplayName() {
			return "Help";
		}

		@Override
		public String getWindowUrl() {
			return context.getUrl().getUrlGenerator().help(context);
		}

		@Override
		public String getWindowName() {
			return null;
		}
	}

	private final class HelpHandler extends RedirectViewActionHandler {
		public HelpHandler(final Context context) {
			super(context);
		}

		@Override
		protected final String getRedirectUrl() {
			return context.getUrl().getUrlGenerator().help(context);
		}
	}

	public Help(final Configuration config) {
		super(config);
	}

	@Override
	public ViewActionDisplay createActionDisplay(final Context context) {
		return new HelpDisplay(context);
	}

	@Override
	public ViewActionHandler createActionHandler(final Context context) {
		return new HelpHandler(context);
	}
}
