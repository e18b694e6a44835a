package com.bralatix.support.mail.filter;

import com.bralatix.mail.filter.ConfigurableHeaderFilter;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.IgnoreMailMessageException;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.mail.FilterContext;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A mail filter that identifies spam sent as feedback reports by the BugTracker account,
 * based on the subject and the attachments of the message.
 */
public final class IdentifySpamFeedbackReports extends MailFilter {

	public IdentifySpamFeedbackReports(Configuration config) {
		super(config);
	}


	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter err)
	{
		// TODO write me
		return false;
	}
	
	
	/**
	 * Determines whether or not the specified account is from BugTracker
	 * @param context the current session context
	 * @return true if the current user account is, in fact, likely to be BugTracker
	 */
	private final boolean isFromBugTracker(Context context) {
		// The check is by user name only and ignores case.
		if ("BugTracker".equalsIgnoreCase(context.getUser().getName())) {
			return true;
		}
		return false;
	}


	@Override
	public final void process(FilterContext filterContext, IncomingMessage mailMessageEntry) throws SubmitException
	{
		// bail unless this feedback is from BugTracker
		if (!isFromBugTracker(filterContext.getContext())) {
			Debug.mailfilter.println("[", getDisplayName(), "] OK: this message because it is not from BugTracker.");
			return;
		}

		// keep track of all the reasons
		final List<String> reasons = new ArrayList<String>();

		// is this feedback suspicious?
		CollectionsUtil.addIfNotNull(getSuspiciousSubjectReason(mailMessageEntry.getSubject()), reasons);

		// check the attachments, which should be details.txt and env.txt
		reasons.addAll(getSuspiciousAttachmentsReason(mailMessageEntry.getNewEntry()));

		// Spam handling runs only when at least one subject or attachment check gave a reason.
		if (!reasons.isEmpty()) {
			handleSpamFeedbackReport(mailMessageEntry, reasons);
		}

	}



	private final String getSuspiciousSubjectReason(String subject) {
		if (subject != null && subject.contains("[url=") && subject.contains("[/url]")) {
			return "Suspicious feedback report: subject contains [url=...]...[/url] markup";
		}
		Debug.mailfilter.println("[", getDisplayName(), "] subject is not 'suspicious' (", subject, ")");
		return null;
	}
	
	
	private final List<String> getSuspiciousAttachmentsReason(NewEntry entry) {
		List<String> ret = new ArrayList<String>();
		
		final List<FileData> attachments = entry.getAttachments();
		
		int attachmentCount = attachments.size();
		// Exactly two attachments are expected, details.txt first and then env.txt, in that order.
		if (attachmentCount != 2) {
			ret.add("Wrong number of attachments (" + attachmentCount + ")");
		}
		
		// the remaining checks need both attachments
		if (attachmentCount < 2) {
			return ret;
		}
		
		final FileData details = attachments.get(0);
		String detailsName = details.getFilename();
		if ("details.txt".equals(detailsName)) {
			// A read failure is logged but adds no reason, so an unreadable details.txt counts as
			// passing the content check.
			try (InputStream in = Engine.files.getExistingTempFile(details).getInputStream()) {
				String detailsContents = FileUtil.readContent(in, StandardCharsets.UTF_8);
				// Having any one of the three section headings is enough to pass.
				if (!detailsContents.contains("Traction Information")
						&& !detailsContents.contains("License Information")
						&& !detailsContents.contains("Browser Information")) {
					ret.add("details.txt does not contain Traction Information, License Information or Browser Information");
				}
			}
			catch (IOException ex) {
				Debug.logWarning(Debug.mailfilter, ex, "Unable to read the file " + details);
			}
		}
		else {
			ret.add("Wrong file name for attachment 1 (" + detailsName + ", expected details.txt)");
		}
		
		final FileData env = attachments.get(1);
		String envName = env.getFilename();
		if (!"env.txt".equals(envName)) {
			ret.add("Wrong file name for attachment 2 (" + envName + ", expected env.txt)");
		}
		
		// final check to see if any of our tests failed
		if (ret.isEmpty()) {
			Debug.mailfilter.println("[", getDisplayName(), "] this feedback message's attachments appear to be normal.");
			return Collections.emptyList();
		}
		
		return ret;
	}

	
	private final static String PROP_NAME_MATCH_ACTION = "match_action";
	
	/**
	 * A missing or unrecognised setting falls back to NONE, which is handled by the default
	 * branch.
	 */
	private final ConfigurableHeaderFilter.MatchedFilterAction getMatchedFilterAction() {
		return ObjectsUtil.enumFromString(
			ConfigurableHeaderFilter.MatchedFilterAction.class, 
			SimpleProperties.loadString(getConfiguration(), PROP_NAME_MATCH_ACTION), 
			ConfigurableHeaderFilter.MatchedFilterAction.NONE
		);
	}
	
	
	/**
	 * Handles an incoming message that we believe to be a spam feedback report.
	 * @param entry the incoming message
	 * @param reasons the reasons the message was identified as spam
	 * @throws IgnoreMailMessageException if the configuration was set to {@link ConfigurableHeaderFilter.MatchedFilterAction#IGNORE}
	 */
	private final void handleSpamFeedbackReport(IncomingMessage entry, List<String> reasons) throws IgnoreMailMessageException {

		// combine the reasons into a string
		final String summary = FormUtil.join(reasons, " / ");
		
		Debug.logInfo("[" + getDisplayName() + "] This filter has identified the incoming message as spam: " + summary);

		// Get the action we should perform
		final ConfigurableHeaderFilter.MatchedFilterAction action = getMatchedFilterAction();
		switch (action) {
			case IGNORE:
				// throw an ignore exception
				throw new IgnoreMailMessageException("Spam feedback: " + summary);
			default:
				// Every action other than IGNORE still submits the entry, marked as scanned, with
				// its reasons stored under this filter's name and a spam label added.
				final GetPutProperty props = entry.getNewEntry().getProperties().getNamespace(getName());
				SimpleProperties.saveBoolean(props, "scanned", true);
				SimpleProperties.saveList(props, "reasons", reasons, 2);
				entry.getNewEntry().addLabel("::Server:spam");
	 		break;
		}
		
	}


}
