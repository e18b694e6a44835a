/*
 * Adds an "email using Outlook" action on top of the plain email action. The display decides when
 * the action shows and which popup opens, and the handler builds a redirect to the publisher
 * client's Outlook URL. Both halves read the same action configuration: "optionsdialog" picks
 * between an options view and the direct action URL, and the handler's include and record settings
 * fall back to built-in defaults. The action appears only when the user's cookie setting enables
 * it and the inherited email check passes.
 */
package com.bralatix.view.action;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.util.Set;

import tsi.sdk.Context_;

public class EmailUsingOutlook extends Email {

	protected class EmailUsingOutlookDisplay extends EmailDisplay {
		public EmailUsingOutlookDisplay(Context context) {
			super(context);
		}

		/**
		 * The cast assumes the context is a Context_; any other context type fails with
		 * ClassCastException. The flag comes from the user's cookie properties.
		 */
		private boolean isEnabled() {
			return ((Context_) context).getCookieProperties().getEmailUsingOutlook();
		}

		@Override
		public boolean showForEntries() {
			return canEmail() && hasNormalActionEligibleTarget() && isEnabled();
		}

		@Override
		public boolean showForView() {
			return canEmail() && isEnabled();
		}

		@Override
		public int showToolMode() {
			// Returns 3 when email is allowed and enabled, otherwise 0.
			return canEmail() && isEnabled() ? 3 : 0;
		}

		/**
		 * Defaults to true when the configuration has no "optionsdialog" value, so the options
		 * view is used unless it is turned off.
		 */
		private boolean showOptionsDialog() {
			return SimpleProperties.loadBoolean(getAction().getConfiguration(), "optionsdialog", true);
		}

		@Override
		public String getWindowUrl() {
			if (showOptionsDialog()) {
				return context.getUrl().getUrlGenerator().view("emailoptions");
			} else {
				// Without the dialog, the window goes straight to this action's own URL with
				// "&go.x=0" added.
				return context.getUrl().getUrlGenerator().action(getAction().getConfiguration().getName()) + "&go.x=0";
			}
		}

		@Override
		public String getWindowFeatures() {
			// The window is 500 wide; its height is 500 for the options dialog and 100 for the
			// direct action.
			return new StringBuilder()
					.append("scrollbars=no,titlebar=no,resizable=yes,alwaysRaised=yes,menubar=no,location=no,status=no,toolbar=no,directories=no,width=500,height=")
					.append(showOptionsDialog() ? "500" : "100")
					.toString();
		}
	}

	protected final class EmailUsingOutlookHandler extends RedirectViewActionHandler {
		public EmailUsingOutlookHandler(Context context) {
			super(context);
		}

		@Override
		protected String getRedirectUrl() throws AuthenticationException {
			// The EMAIL_OUT permission check runs before any target or URL is worked out.
			context.getSecurityManager().checkPermissionX(Permission.EMAIL_OUT);

			// Target choice: the current item, else the current entry, else the selected entries.
			// A single current target wins over a selection.
			TractionId curentry = context.getUrl().getCurrentItem();
			if (null == curentry) {
				curentry = context.getUrl().getCurrentEntry();
			}
			final Set<? extends TractionId> targets;
			if (null != curentry) {
				targets = ImmutableSet.of(curentry);
			} else {
				targets = context.getUrl().getEntriesSelected();
			}

			final String url = context.getPersonal().getPublisherClientSettings().getEmailUsingOutlookUrl(targets.toArray(new TractionId[0]));

			final StringBuilder params = new StringBuilder();
			final StringBuilder options = new StringBuilder();

			append_option(options, "includeLinks", "t");
			append_option(options, "includeDetails", "t");
			append_option(options, "includeComments", "f");
			append_option(options, "includeLabels", "f");
			append_option(options, "includeAttachments", "t");

			append_param(params, "textOnly", "f");
			append_param(params, "record", "t");
			append_param(params, "recordContent", "f");
			append_param(params, "recordToProjectId", "-1");

			// With default settings and no change from encoding, the result ends
			// "&textOnly=f&record=t&recordContent=f&recordToProjectId=-1&options=includeLinks=t,includeDetails=t,includeComments=f,includeLabels=f,includeAttachments=t".
			// Option names and values are encoded, but the commas and equals signs joining them
			// are not.
			return url + params + "&options=" + options;
		}

		private void append_param(StringBuilder sb, String name, String def) {
			final String val = SimpleProperties.loadString(getAction().getConfiguration(), name, def);
			// A null value leaves the parameter out altogether.
			if (null == val) return;

			/* paramname=val */
			sb.append('&');
			sb.append(UrlUtil.getUrlEncoding(name));
			sb.append('=');
			sb.append(UrlUtil.getUrlEncoding(val));
		}

		/**
		 * Works like append_param but joins pairs with commas instead of ampersands. The comma is
		 * added only when the builder already holds an option, so the first option has none; a
		 * null value is skipped.
		 */
		private void append_option(StringBuilder sb, String name, String def) {
			final String val = SimpleProperties.loadString(getAction().getConfiguration(), name, def);
			if (null == val) return;

			/* optionname=val */
			if (!sb.isEmpty()) sb.append(',');
			sb.append(UrlUtil.getUrlEncoding(name));
			sb.append('=');
			sb.append(UrlUtil.getUrlEncoding(val));
		}
	}

	public EmailUsingOutlook(Configuration config) {
		super(config);
	}

	@Override
	public ViewActionDisplay createActionDisplay(Context context) {
		return new EmailUsingOutlookDisplay(context);
	}

	@Override
	public ViewActionHandler createActionHandler(Context context) {
		return new EmailUsingOutlookHandler(context);
	}
}
