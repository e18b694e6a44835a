package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import core.traction.list.ListMessageService;

import java.text.MessageFormat;
import java.util.Date;
import java.util.stream.Collectors;

import tsi.sdk.data.entry.Target;

/**
 * EntrySource backed by a FormDefinition.
 */
public class EntrySource extends AbstractEntrySource {

	/**
	 * Stores the FQID of the newly created entry under this form property key if
	 * non-null.
	 */
	protected final String fqidKey;

	public EntrySource(
			Context ctx,
			Configuration sourceFactoryConfig,
			FormDefinition definition,
			GetProperty formSourceConfig,
			AbstractEntrySource.Parameters params) {
		super(ctx, sourceFactoryConfig, definition, formSourceConfig, params);
		this.fqidKey = params.getFqidKey();
	}

	/** @see AbstractEntrySource#onSuccessfulSubmission(GetProperty, NewContentEntry, GetPutProperty) */
	@Override
	protected void onSuccessfulSubmission(GetProperty supportData, NewContentEntry previewedEntry, GetPutProperty formStore) {
		
		// If it is the separator class there should be no notifications etc
		final boolean fireWorklistAddEvent = !"separator".equals(previewedEntry.getEntryClass().getName());
					
		// add the new entry to the configured user's worklist
		int worklistUserId = SimpleProperties.loadInt(this.formProperties().toReadOnly(),
				"worklist", -1);
		// A negative value, including the -1 used when "worklist" is absent, means no worklist
		// entry is added.
		if (worklistUserId >= 0) {
			TractionId id = previewedEntry.getNewRecordId();

			ListMessageService.getInstance().addToWorklist(ctx,
					previewedEntry.getContext().getSdkFactory().createUser(worklistUserId), id.getFqid(), false,
					fireWorklistAddEvent);
		}

		// Store details about the new entry in the form properties.
		storeEntryDataInProperties(previewedEntry.getNewRecordId());
	}
	
	protected void storeEntryDataInProperties(TractionId newPreviewEntryId) {
		GetPutProperty formProperties = this.formProperties();
		// Set the new fqid if applicable.
		if (fqidKey != null && formProperties.getProperty(fqidKey) == null) {
			formProperties.putProperty(fqidKey, String.valueOf(newPreviewEntryId.getFqid()));
		}
		
		// Which properties get written depends on whether the current user can read the new entry;
		// an unreadable entry only gets a confirmation message.
		if (!ctx.getSecurityManager().checkReadInModeQ(newPreviewEntryId)) {
			// Cannot read the new entry, so store a confirmation message instead.
			SimpleProperties.saveString(
					formProperties, 
					"unreadable_entry_confirmation_message",
					HtmlUtil.getLiteralTextWithLineBreaks(getUnreadableNewEntryConfirmation(newPreviewEntryId)));	
		} else {
			// Store the newly created entry so it can be used for the confirmation message etc.
			formProperties.putProperty("new_entry_id", newPreviewEntryId.getOriginal().toString());
			formProperties.putProperty(
					"new_entry_url",
					ctx.getUrl().getUrlGenerator().singleEntry(newPreviewEntryId.getOriginal()));
			
			TractionId newOriginalId = newPreviewEntryId.getOriginal();
			// The preview id differs from its original when the submission edited an existing
			// entry rather than creating one.
			if (!newOriginalId.equals(newPreviewEntryId)) {
				SimpleProperties.saveBoolean(formProperties, "was_edit", true);
			}
			
			// Store the new start date if applicable.
			if (addStartDateToEntryProperties()) {
				addStartDate(newPreviewEntryId);
			}
			
			// Add the lists the new entry was added to, but only when the jump location is not defined
			String onsave = SimpleProperties.loadString(formProperties, "onsave", null);
			// "-" counts the same as no "onsave" value, so list names are only stored when no jump
			// location is set.
			if (onsave == null || onsave.equals("-")) {
				try {
					Journal journal = ctx.getJournal();
					Entry entry = journal.getEntry(newPreviewEntryId, ctx.getDefaultJournalRequest());
					String listsString = entry.getMemberOfLists().stream().map(ListContext::getName).collect(Collectors.joining(","));
					formProperties.putProperty("new_entry_lists", listsString);
				} catch (AuthenticationException | JournalException je) {
					Debug.logWarning(je, "Problem while trying to load the list contexts for " + newPreviewEntryId);
				}
			}
		}
	}
	
	/**
	 * Builds the message shown when the new entry cannot be read. Email replies and comments with
	 * a target get their own message; everything else uses the project's new-article message.
	 */
	protected final String getUnreadableNewEntryConfirmation(TractionId unreadableNewEntryId) {
		Target emailTarget = this.operation.getTarget();
		if (emailTarget != null) {
			switch (this.operation.getType()) {
				case EMAIL_REPLY:
					return getUnreadableNewEmailReplyConfirmation(unreadableNewEntryId, emailTarget.getId());
				case COMMENT:
					return getUnreadableNewCommentConfirmationMessage(unreadableNewEntryId, emailTarget.getId());
				default:
					break;
			}
		}
		Project unreadableNewEntryProject = unreadableNewEntryId.getProject();
		String fmtSpec = SimpleProperties.loadTrimmedOrEmpty(unreadableNewEntryProject.getSettings(), "confirm_msg_unreadable_newarticle");
		// if the format string has an apostrophe (quoted characters) then we have
		// to double-up the quotes.
		fmtSpec = fmtSpec.replaceAll("'", "''");
		// {0} is the project display name; an empty setting yields an empty message.
		return MessageFormat.format(fmtSpec, unreadableNewEntryProject.getDisplayName());
	}
	
	protected final String getUnreadableNewEmailReplyConfirmation(TractionId unreadableNewEmailReplyId, TractionId emailReplyTargetId) {
		Project unreadableNewEmailReplyProject = unreadableNewEmailReplyId.getProject();
		String fmtSpec = SimpleProperties.loadTrimmedOrEmpty(unreadableNewEmailReplyProject.getSettings(), "confirm_msg_unreadable_emailreply");
		// if the format string has an apostrophe (quoted characters) then we have
		// to double-up the quotes.
		fmtSpec = fmtSpec.replaceAll("'", "''");
		// {0} is the target's name and {1} the project display name.
		return MessageFormat.format(fmtSpec, emailReplyTargetId.getName(), unreadableNewEmailReplyProject.getDisplayName());
	}
	
	protected final String getUnreadableNewCommentConfirmationMessage(TractionId unreadableNewCommentId, TractionId commentTargetId) {
		Project unreadableNewCommentProject = unreadableNewCommentId.getProject();
		String fmtSpec = SimpleProperties.loadTrimmedOrEmpty(unreadableNewCommentProject.getSettings(), "confirm_msg_unreadable_comment");
		// if the format string has an apostrophe (quoted characters) then we have
		// to double-up the quotes.
		fmtSpec = fmtSpec.replaceAll("'", "''");
		// {0} is the commented target's name and {1} the project display name.
		return MessageFormat.format(fmtSpec, commentTargetId.getName(), unreadableNewCommentProject.getDisplayName());
	}
	
	/** Overridable for the sake of extending classes. */
	protected boolean addStartDateToEntryProperties() {
		return true;
	}
	
	protected final void addStartDate(TractionId entryId) {
		try {
			// Load the entry and extract its start date.
			Entry confirmedEntry = ctx.getJournal().getEntry(
					entryId, ctx.getDefaultJournalRequest());
			
			// The start date is computed in the time zone held by ThreadLocalData for the current
			// thread.
			Date sDate = DateUtil.getLocalStartTime(confirmedEntry.getEntryClass().getConfiguration(),
					confirmedEntry.getProperties(), ThreadLocalData.getTimeZone());

			// Add start date
			if(sDate != null)
				this.formProperties().putProperty("new_entry_sdate", DateFormats.getUrlDateFormat().format(sDate));
		} catch (AuthenticationException | JournalException e) {
			// A load failure only leaves "new_entry_sdate" unset; the submission itself is
			// unaffected.
			Debug.logWarning(Debug.forms, e, "Unable to load newly posted entry to add start date to form properties.");
		}
	}
}
