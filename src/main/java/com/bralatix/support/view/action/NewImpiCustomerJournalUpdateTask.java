/*
 * View action that offers a new-article form built from the support_impi_customer_update_setup
 * form definition, with its tool shown only to server administrators. createActionDisplay supplies
 * the inner Display, which reuses the NewArticle display but replaces the tool name, visibility
 * and form factory and drops the project property from the GWT action properties.
 * createActionHandler throws UnsupportedOperationException.
 */
package com.bralatix.support.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.view.action.NewArticle;

import java.io.PrintWriter;

public final class NewImpiCustomerJournalUpdateTask extends NewArticle {

	public NewImpiCustomerJournalUpdateTask(Configuration config) {
		super(config);
	}

	private final class Display extends NewArticleDisplay {
		private Display(Context context) {
			super(context);
		}
		@Override
		public final String getToolDisplayName() {
			return NewImpiCustomerJournalUpdateTask.this.getDisplayName();
		}
		@Override
		public final int showToolMode() {
			if (context.getSecurityManager().checkServerAdminQ()) {
				// Admins get whatever NewArticleDisplay would return; only the non-admin case is
				// forced to 0.
				return super.showToolMode();
			} else {
				return 0; // hidden from everyone but server admins
			}
		}
		@Override
		protected final FormFactory getFormFactory() {
			return ServerConfiguration.getInstance().getDataFactory().getFormFactory("support_impi_customer_update_setup");
		}
		@Override
		protected final void modifyNormalGwtActionProperties(final GetPutProperty gwtActionProps) {
			// Removing project keeps the inherited display's project value out of the action
			// properties.
			gwtActionProps.removeProperty("project");
		}
	}

	@Override
	public final boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
		return false;
	}
	
	@Override
	public final ViewActionDisplay createActionDisplay(final Context context) {
		return new Display(context);
	}
	
	@Override
	public final ViewActionHandler createActionHandler(final Context context) {
		throw new UnsupportedOperationException();
	}
	
}
