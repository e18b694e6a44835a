/*
 * Serialises an in-progress entry into a fresh private draft record and stores it through the
 * journal's draft manager. process builds a string map through a property store and writes the
 * core fields, attachments and mail fields into it. It then puts the map and derived metadata on
 * the record before saving, and returns the record only after the save succeeds. Each instance
 * pairs one entry with one new record and is used once, through the static process method. The
 * keys written here are the ones DraftLoader reads back.
 */
package core.traction.sdk.edit.draft;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.LockableValueHolder;
import com.bralatix.sdk.util.MailUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.draft.PrivateDraftUtil;
import core.traction.journal.record.PrivateDraftRecord;
import core.traction.sdk.edit.AbstractNewContentEntry_;
import core.traction.sdk.edit.AbstractNewNormalContentEntry_;
import core.traction.sdk.edit.MailReply_;
import core.traction.sdk.edit.NewEdit_;
import core.traction.sdk.edit.NewMailEntry_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.props.LegacyProperties;

final class DraftSaver {
	/**
	 * The entry being saved; it is read, never modified.
	 */
	private final AbstractNewNormalContentEntry_<?> entry;
	/**
	 * The record under construction; it is filled in by setUpPrivateDraftRecord and then saved.
	 */
	private final PrivateDraftRecord record;

	/**
	 * The only entry point: it builds an instance for this entry and draft id and runs it once.
	 */
	static final PrivateDraftRecord process(AbstractNewNormalContentEntry_<?> newEntry, UUID uuid)
			throws PersonalDraftDataModificationException {
		return createInstance(newEntry, uuid).process();
	}

	private static final DraftSaver createInstance(AbstractNewNormalContentEntry_<?> newEntry, UUID id) {
		return new DraftSaver(newEntry, createBasePrivateDraftRecord(newEntry.ctx(), id));
	}

	/**
	 * The new record is owned by the context's user and starts with the given id.
	 */
	private static final PrivateDraftRecord createBasePrivateDraftRecord(Context_ ctx, UUID id) {
		return PrivateDraftUtil.newPrivateDraftRecord(ctx.user(), id);
	}

	private DraftSaver(AbstractNewNormalContentEntry_<?> entry, PrivateDraftRecord record) {
		this.entry = entry;
		this.record = record;
	}

	/**
	 * The store wraps draftPropsMap, which setUpPrivateDraftRecord later puts on the record. The
	 * record is set up only after all three save steps have run. An I/O failure while saving
	 * surfaces as a modification exception, and no record is returned.
	 */
	private final PrivateDraftRecord process() throws PersonalDraftDataModificationException {
		Map<String, String> draftPropsMap = new HashMap<>();
		MapPropertyStore draftProps = new MapPropertyStore("DraftProperties", draftPropsMap);

		saveCorePropertiesMNE(draftProps);
		PersonalDraftUtil.saveAttachmentsMNE(entry.getAttachments(), draftProps);
		saveCustomProperties(draftProps.toReadWrite());

		setUpPrivateDraftRecord(draftPropsMap, draftProps);

		try {
			Engine.journal.privateDraftManager().saveDraft(record);
		}
		catch (IOException e) {
			throw new PersonalDraftDataModificationException(
					i18n.core("editformparser_error_message_unexpected_save_draft_problem"), e);
		}
		return record;
	}

	private final void setUpPrivateDraftRecord(Map<String, String> draftPropsMap, GetProperty draftProps) {
		// An entry already tied to a draft replaces the id given at creation, so the record
		// carries the existing draft id.
		String existingEntry = entry.getPersonalDraftId();

		if (existingEntry != null)
			record.uuid = existingEntry;
		record.mainType = "entry";
		record.subType = entry.getEntryClass().getName();
		// The display title comes from the saved mne_title. A blank title falls back to the
		// localized untitled-draft text.
		record.displayTitle = draftPropsMap.get("mne_title");
		if (StringUtils.isBlank(record.displayTitle))
			record.displayTitle = i18n.core("newentry_untitled_draft_default_title");

		record.setSavedValuesWithContent(draftPropsMap);
		// Attachments are read back from the properties just written. For each temp file, only the
		// bare file name without its directory is kept.
		record.associatedTempFileNames = new ArrayList<>();
		for (FileData file: PersonalDraftUtil.loadAttachmentsMNE(draftProps)) {
			if (file.isReferenceToPersistedFile())
				continue;//Only temp files are associated with the draft.
			String localFileName = file.getFileResourcePath();
			if (localFileName != null)
				record.associatedTempFileNames.add(JavaFileUtil.stripPath(localFileName));
		}
	}

	private final void saveCorePropertiesMNE(GetPutProperty put) {
		SimpleProperties.saveString(put, "mne_title", entry.getTitle());
		SimpleProperties.saveString(put, "mne_content", entry.getContent());
		SimpleProperties.saveBoolean(put, "mne_textonly", entry.hasAutomaticLineWrapping());

		//Target entry(s), if not a simple entry
		if (entry instanceof NewEdit_) {
			NewEdit_ newEdit = (NewEdit_) entry;
			SimpleProperties.saveString(put, "objproj", entry.getProject().getName());
			SimpleProperties.saveInt(put, "objentry", newEdit.getTractionId().getEntry());
			SimpleProperties.saveBoolean(put, "edit_exactentry", !newEdit.isCurrent());
		}
		else {
			if (entry.getProject() != null)
				SimpleProperties.saveString(put, "objproj", entry.getProject().getName());
			// Entries that are not edits store objentry as -1; the project name is stored only
			// when a project is set.
			SimpleProperties.saveInt(put, "objentry", -1);// no object entry (edit), used as a flag
		}
		if (entry instanceof MailReply_) {
			MailReply_ mailReply = (MailReply_) entry;
			// Mail replies store the names of all their target ids as one list property.
			SimpleProperties.saveListSingleProperty(put, "emailreplytargetproject", mailReply.getTargetIds()
					.stream().map(TractionId::getName).collect(Collectors.toList()));
		}
		SimpleProperties.saveListSingleProperty(put, "labelnames", entry.getLabels());
		SimpleProperties.saveListSingleProperty(put, "mne_verbs", entry.getVerbs());
		SimpleProperties.saveListSingleProperty(put, "mne_objects", entry.getObjects(), true);
		SimpleProperties.saveListSingleProperty(put, "mne_rsexp", entry.getRsExp(), false);
		// mne_draft holds the title, or the localized untitled text when the title is blank.
		String rectitle = entry.getTitle();
		if (StringUtils.isBlank(rectitle))
			rectitle = i18n.core("newentry_untitled_draft_default_title");
		SimpleProperties.saveString(put, "mne_draft", rectitle);
		SimpleProperties.saveInt(put, "mne_nextattach", entry.getNextAttachmentZeroBased());

		//Save comment target if a comment.
		if (entry instanceof NewEntry) {
			NewEntry newEntry = (NewEntry) entry;
			TractionId commentTargetId = newEntry.getCommentTargetId();
			if (commentTargetId != null && commentTargetId.isValid()) {
				SimpleProperties.saveString(put, "commenttargetproject", commentTargetId.getProject()
						.getName());
				SimpleProperties.saveInt(put, "commenttargetentry", commentTargetId.getEntry());
				if (commentTargetId.getType() == 3)
					SimpleProperties.saveInt(put, "commenttargetitem", commentTargetId.getId());
			}
		}

		// The content format is saved as an edit-mode string, which DraftLoader turns back into a
		// format.
		SimpleProperties.saveString(put, "editmode", EditFormParser.getEditMode(entry.getContentFormat()));

		if (entry.getPersonalDraftId() != null)
			SimpleProperties.saveString(put, "draftid", entry.getPersonalDraftId());

		SimpleProperties.saveBoolean(put, "linkbynames", entry.getLinkByNames());
		new ComplexPropertyList<>("pagenamestates", entry.getPageNameStates(), PageNameState.class)
				.saveInstance(put);
		SimpleProperties.saveListSingleProperty(put, "mne_entrylabels", entry.getEntryLabels());

		//Persist the custom type name with the draft.
		String customType = entry.getEntryClass().getCustomEntryTypeName();
		if (customType != null)
			SimpleProperties.saveString(put, "custom_type", customType);

		// The entry's own properties are written last, after every core key above.
		saveEntryProperties(put);
	}

	/**
	 * -3 marks a forward link that cannot be saved. A null scope project maps to -1, and a valid
	 * project maps to its id. When the project is invalid, neither key is written, so DraftLoader
	 * sees its -2 default and restores no link.
	 */
	private void saveCustomProperties(PutProperty put) {
		PageNameState forwardLinkNameState = entry.getForwardLinkNameState();

		if (forwardLinkNameState != null && forwardLinkNameState.curname != null) {
			int scopeID = -3;
			Project_ scopeProject = AbstractNewContentEntry_.getPageNameScopeProject(forwardLinkNameState);
			if (scopeProject == null)
				scopeID = -1;
			else if (scopeProject.isValid())
				scopeID = scopeProject.getId();

			if (scopeID != -3) {
				SimpleProperties.saveString(put, "forwardlinkname", forwardLinkNameState.curname);
				SimpleProperties.saveInt(put, "forwardlinkprojid", scopeID);
			}
		}

		// Mail fields are written only for mail entries. Headers are saved as their string forms.
		if (entry instanceof NewMailEntry_) {
			NewMailEntry_ mailEntry = (NewMailEntry_) entry;
			SimpleProperties.saveString(put, "mail_from", mailEntry.getFrom());
			SimpleProperties.saveString(put, "mail_to", mailEntry.getRecipients(Message.SupportedRecipientType.TO));
			SimpleProperties.saveString(put, "mail_cc", mailEntry.getRecipients(Message.SupportedRecipientType.CC));
			SimpleProperties.saveString(put, "mail_bcc", mailEntry.getRecipients(Message.SupportedRecipientType.BCC));
			SimpleProperties.saveString(put, "mail_replyto", mailEntry.getReplyTo());
			List<String> customHeaderStrList = mailEntry.getCustomHeaders().stream()
					.map(MailUtil::headerToString).collect(Collectors.toList());
			SimpleProperties.saveList(put, "mail_other_headers", customHeaderStrList, 3, false);
			// Format and include-links are each stored as one legacy integer code, built from the
			// value and its lock flag. DraftLoader decodes them from the same keys.
			LockableValueHolder<EmailMessageFormat> format = LockableValueHolder.getInstance(
					mailEntry.getMessageFormat(), mailEntry.isMessageFormatLocked(), false);
			SimpleProperties.saveInt(put, "mail_format", LegacyProperties.emailMessageFormat2code(format));
			LockableValueHolder<Boolean> includeTractionLinks = LockableValueHolder.getInstance(
					mailEntry.getIncludeTractionLinks(), mailEntry.isIncludeTractionLinksLocked(), false);
			SimpleProperties.saveInt(put, "mail_includelinks",
					LegacyProperties.emailMessageIncludeLinks2code(includeTractionLinks));
		}
	}

	/**
	 * Copies every named entry property as a string, skips null names and stores null values as
	 * empty strings. It then records the names in customproplist so DraftLoader knows which keys
	 * to copy back. For example, properties {a=1, b=null} save as a="1" and b="", with
	 * customproplist [a, b].
	 */
	private final void saveEntryProperties(GetPutProperty put) {
		List<String> names = new ArrayList<>();
		GetProperty props = entry.getProperties().toReadOnly();
		for (String propName: props.getPropertyNames()) {
			if (propName == null)
				continue;
			String value = props.getProperty(propName);
			SimpleProperties.saveString(put, propName, StringUtils.defaultString(value));
			names.add(propName);
		}

		SimpleProperties.saveListSingleProperty(put, "customproplist", names);
	}
}
