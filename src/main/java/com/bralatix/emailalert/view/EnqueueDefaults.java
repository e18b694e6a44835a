/*
 * Walks every active journal user and queues the default email alert for each one who is
 * subscribed to the default schedule and has a non-blank preferred email. Each alert is scheduled
 * at the end date of the default request's focus range. Volume selection is skipped because the
 * view only inserts queue entries.
 */
package com.bralatix.emailalert.view;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.EmailAlertUtil;
import com.bralatix.emailalert.schedule.ScheduleUtil;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EnqueueDefaults extends TractionView {
	private final static String USER_PROP_NAME_EMAILALERT_SCHEDULE_SUBSCRIPTION = "schedule_subscription";
	public EnqueueDefaults(ViewAssembly assembly) {
		super(assembly);
	}
	@Override
	public final void generate() throws IOException {
		Date scheduledEdate = context.getDefaultJournalRequest().getFocusRange().getEndDate();
		UserIterator userIter = context.getJournal().getUsers().getActive();
		EmailAlert emailAlert = getEmailAlert();

		while (userIter.hasNext()) {
			// The iterator's elements are cast to User_, so any other element type throws
			// ClassCastException.
			User_ user = (User_) userIter.next();
			if (shouldSendDefault(emailAlert, user)) {
				ScheduleUtil.enqueueForUser(emailAlert, user, scheduledEdate);
			}
		}
	}
	@Override
	public final int getVolumeIndex() {
		return 0; // Don't bother looking at volumes, we're just inserting alerts.
	}
	protected EmailAlert getEmailAlert() {
		return EmailAlertUtil.DEFAULT;
	}
	private final boolean shouldSendDefault(EmailAlert emailAlert, User user) {
		// A missing schedule_subscription value in the alert's namespace falls back to "Default",
		// so users who never chose a schedule are queued. Any other stored value, or a blank
		// email, skips the user.
		return "Default".equals(SimpleProperties.loadString(user.getUserPreferences(context).getProperties().getNamespace(emailAlert.getName()), USER_PROP_NAME_EMAILALERT_SCHEDULE_SUBSCRIPTION, "Default")) && StringUtils.isNotBlank(user.getPreferredEmail(context));
	}
}
