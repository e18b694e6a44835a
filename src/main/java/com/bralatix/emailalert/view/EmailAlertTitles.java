/*
 * Builds the page title from the default email alert's display name, optionally wrapped in a
 * MessageFormat pattern read from the view configuration's "htmltitle" property. URL parameters
 * cannot override it.
 */
package com.bralatix.emailalert.view;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.EmailAlertUtil;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

import java.text.MessageFormat;

public class EmailAlertTitles extends TitleProvider {

	public EmailAlertTitles(ViewAssembly assembly) {
		super(assembly);
	}

	public final String getHtmlTitle() {
		EmailAlert emailAlert = getEmailAlert();
		if (emailAlert == null) { return ""; }
		String format = getFormat();
		// With no pattern configured, the bare display name is the title; the pattern "Alerts:
		// {0}" with name "Daily" gives "Alerts: Daily".
		if (format == null) { return emailAlert.getDisplayName(context); }
		return MessageFormat.format(format, emailAlert.getDisplayName(context));
	}

	public final boolean allowsURLParameterOverride() {
		return false;
	}

	protected EmailAlert getEmailAlert() {
		return EmailAlertUtil.DEFAULT;
	}

	private final String getFormat() {
		return context.getViewAssembly().getConfiguration().getProperty("htmltitle");
	}

}
