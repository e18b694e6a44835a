/*
 * Mail filter that turns incoming messages into HR question entries. Messages already classed
 * "hrquestion" are identified at once. Any other message qualifies only if it is not a reply, not
 * a comment, has no custom type, and targets a project in the journal's posting list.
 * Identification sets the entry class and, when the body starts with a Name: line, retitles the
 * entry.
 */
package com.lantelin.hrquestion.mail.filter;

import com.lantelin.hrquestion.HRQuestionUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.mail.input.ThreadReplyRouter;

import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IdentifyHRQuestions extends MailFilter {

	public IdentifyHRQuestions(Configuration config) { super(config); }
	
	/**
	 * With DOTALL and matches(), the whole body must start with "Name:"; the group stops at the
	 * first line break.
	 */
	private static final Pattern REQUESTING_USER_NAME = Pattern.compile("Name:\\s*([^\\n\\r]+).*", Pattern.DOTALL);
	
	private static final String getRequesterName(String messageBody) {
		if (messageBody == null) return null;
		Matcher m = REQUESTING_USER_NAME.matcher(messageBody);
		// For a body of "Name:  Sam\r\nQuestion..." this returns "Sam".
		if (m.matches()) return m.group(1);
		else return null;
	}
	
	@Override
	public final boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
		return false;
	}
	
	@Override
	public final void process(FilterContext context, IncomingMessage entry) {
		if ("hrquestion".equals(entry.getNewEntry().getEntryClass().getName())) handleHrQuestion(context, entry);
		else handleOther(context, entry);
	}

	private final void handleHrQuestion(FilterContext context, IncomingMessage entry) {
		Debug.mailfilter.println("[IdentifyHRQuestions] working with an entry that has already been marked 'hrquestion' custom type.");
		onIdentifyHrQuestion(context, entry);
	}
	
	private final void handleOther(FilterContext context, IncomingMessage entry) {
		if (isNonReplyNormalEntryInHrQuestionSpace(context, entry)) onIdentifyHrQuestion(context, entry);
	}
	
	private final boolean isNonReplyNormalEntryInHrQuestionSpace(FilterContext context, IncomingMessage entry) {
		// A message that threads onto an existing entry is excluded before any other check.
		if (ThreadReplyRouter.getReplyTarget(context.getHeaders(), Debug.mailfilter).isValid()) return false;
		NewEntry ne = entry.getNewEntry();
		if (ne.isComment()) return false;
		// Entries already carrying a custom type are left untouched.
		if (ne.getEntryClass().getCustomEntryTypeName() != null) return false;
		
		Project targetProject = ne.getProject();
		if (targetProject == null) return false;
		
		// The posting project list is re-read from journal properties for each message.
		if (HRQuestionUtil.getHrQuestionPostingProjectIds(context.getContext()).contains(targetProject.getId())) return true;
		else return false;
	}
	
	private final void onIdentifyHrQuestion(FilterContext context, IncomingMessage entry) {
		NewEntry newEntry = entry.getNewEntry();
		// Reassigning the class is harmless for messages already classed "hrquestion".
		newEntry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass("hrquestion"));

		String requesterName = getRequesterName(entry.getBody());
		// The title becomes requester and subject joined by " - ", for example "Sam - Leave
		// policy"; without a Name: line the title is kept.
		if (requesterName != null) newEntry.setTitle(HtmlUtil.getLiteralText(requesterName) + " - " + HtmlUtil.getLiteralText(entry.getSubject()));
	}
}
