package com.bralatix.mail.filter;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Checks for an email with a subject starting with a special directive, such as "Draft:".
 * If found, the prefix is removed from the subject and the new entry is created
 * as a draft instead of being published on submit.
 */
public final class DraftSubject extends MailFilter {
	/**
	 * The special directive prefixes.
	 */
	private static final List<String> DRAFT_DIRECTIVE_PREFIXES =
			ImmutableList.of("draft:",
					"[draft]");

	public static final String getModifiedTitle(String title) {
		title = StringUtils.trimToEmpty(title);
		// 7 is the shortest prefix length ("[draft]"); a title this short or shorter cannot leave
		// any text after a prefix.
		if (title.length() < 7) {
			return null;
		}
		for (String prefix : DRAFT_DIRECTIVE_PREFIXES) {
			// Prefixes are compared case-insensitively, so "DRAFT:" and "Draft:" both count.
			if (Strings.CI.startsWith(title, prefix)) {
				return StringUtil.getTrimmedSubstring(title, prefix.length());
			}
		}
		return null;
	}

	public DraftSubject(final Configuration config) {
		super(config);
	}

	/**
	 * Processes the new entry.
	 *
	 * @param context
	 *            the filter context
	 * @param incomingMessage
	 *            the incoming message
	 */
	@Override
	public final void process(final FilterContext context, final IncomingMessage incomingMessage) {
		final NewEntry newEntry = incomingMessage.getNewEntry();
		// When the publish state is locked neither the draft flag nor the title is changed, so the
		// prefix stays in the title.
		if (newEntry.getPublishOnSubmitLocked()) {
			Debug.mailfilter.println("DraftSubject: can't apply to this entry because the publish-on-submit status is locked.");
		} else {
			final String modifiedTitle = getModifiedTitle(newEntry.getTitle());
			if (modifiedTitle != null) {
				Debug.mailfilter.println("DraftSubject: found draft directive. ", newEntry, " will be created as a draft state.");
				newEntry.setPublishOnSubmit(false);
				newEntry.setTitle(modifiedTitle);
			}
		}
	}
}
