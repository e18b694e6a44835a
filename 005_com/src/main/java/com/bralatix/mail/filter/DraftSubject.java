package com.bralatix.mail.filter;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * If configured, look for "draft:" or "[draft]" at the start of the title, and if found then chop it off and 
 * mark the entry as a draft instead of being immediately live.
 * Configuration example:
 * <PRE>
 *   &lt;filter name="draftsubject" classname="DraftSubject" type="AfterUserFilter" enabled="yes"/&gt;
 * </PRE>
 */
public final class DraftSubject extends MailFilter {

	private static final List<String> DRAFT_DIRECTIVE_PREFIXES = ImmutableList.of(
			"draft:",
			"[draft]"
			);

	public static final String getModifiedTitle(String title) {
		title = StringUtils.trimToEmpty(title);
		// Seven is the length of the longer prefix "[draft]"; shorter titles are rejected here,
		// which also rejects a bare "draft:".
		if (title.length() < 7) {
			return null;
		}
		for (String prefix : DRAFT_DIRECTIVE_PREFIXES) {
			if (StringUtils.startsWithIgnoreCase(title, prefix)) {
				// The text after the prefix becomes the new title, e.g. "Draft: Plan" gives
				// "Plan"; an empty remainder is returned as is.
				return StringUtil.getTrimmedSubstring(title, prefix.length());
			}
		}
		return null;
	}

	@Override
	public final boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
		return false;
	}

	@Override
	public final void process(FilterContext context, IncomingMessage incomingMessage) {
		NewEntry newEntry = incomingMessage.getNewEntry();
		// A locked publish-on-submit status must not be changed, so the draft directive is left in
		// the title too.
		if (newEntry.getPublishOnSubmitLocked()) {
			Debug.mailfilter.println("DraftSubject: can't apply to this entry because the publish-on-submit status is locked.");
			return;
		}
		String modifiedTitle = getModifiedTitle(newEntry.getTitle());
		if (modifiedTitle == null) {
			return;
		} else {
			Debug.mailfilter.println("DraftSubject: found draft directive. ", newEntry, " will be created as a draft state.");
			newEntry.setPublishOnSubmit(false);
			newEntry.setTitle(modifiedTitle);
		}
	}

}
