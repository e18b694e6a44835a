/*
 * At view initialization, runs EmailAlertUtil's user scheduling and then its default scheduling
 * for the alert. It registers admin event listeners only when the request URL carries a true
 * "first" parameter. Subclasses can substitute the alert by overriding getEmailAlert.
 */
package com.bralatix.emailalert.view;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.EmailAlertUtil;
import com.bralatix.sdk.event.InitEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAssembly;

public class ScheduleManager extends SimpleEventListener {

	public ScheduleManager(ViewAssembly assembly) {
		super(assembly);
	}

	@Override
	public final void init(InitEvent event) {
		EmailAlert emailAlert = getEmailAlert();
		EmailAlertUtil.scheduleUsers(context, emailAlert);
		EmailAlertUtil.scheduleDefault(context, emailAlert);
		
		// Set up special admin listeners for the first instance
		if (SimpleProperties.loadBoolean(context.getUrl(), "first", false)) {
			EmailAlertUtil.setUpAdminEventListeners(emailAlert);
		}
	}

	protected EmailAlert getEmailAlert() {
		return EmailAlertUtil.DEFAULT;
	}
}
