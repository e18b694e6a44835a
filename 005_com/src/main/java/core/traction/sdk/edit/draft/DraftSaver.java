/*
 * Turns an in-progress content entry into a flat string map and stores it as a private draft
 * record. process builds a property store backed by a plain map, then fills it with core fields,
 * attachments and type-specific fields. It then builds a record from that same map, saves the
 * record through the journal's draft manager and writes the record id back onto the entry. The
 * record reads the map directly, so every property must be written before the record is created.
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
import com.bralatix.sdk.util.StringUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.draft.PrivateDraftUtil;
import core.traction.journal.record.PrivateDraftRecord;
import core.traction.sdk.edit.AbstractNewContentEntry_;
import core.traction.sdk.edit.MailReply_;
import core.traction.sdk.edit.NewEdit_;
import core.traction.sdk.edit.NewMailEntry_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.props.LegacyProperties;

final class DraftSaver {

	/**
	 * The entry being saved; every method reads from it, and process sets its draft id at the end.
	 */
	private final AbstractNewContentEntry_<?> entry;

	DraftSaver(AbstractNewContentEntry_<?> entry) {
		this.entry = entry;
	}

	public final void process() 
		throws PersonalDraftDataModificationException {

		// The raw map is kept alongside the store because createPrivateDraftRecord reads the
		// display title from it and hands the whole map to the record.
		final Map<String,String> draftPropsMap = new HashMap<String,String>();
		final MapPropertyStore draftProps = 
			new MapPropertyStore("DraftProperties", draftPropsMap);
		saveCorePropertiesMNE(draftProps);
		PersonalDraftUtil.saveAttachmentsMNE(entry.getAttachments(),draftProps);
		saveCustomProperties(draftProps.toReadWrite());
		// Built only after all three save steps, so the record's saved values include every
		// property written above.
		final PrivateDraftRecord draftRecord = createPrivateDraftRecord(draftPropsMap,draftProps);
		try {
			Engine.journal.privateDraftManager().saveDraft(draftRecord);
		} catch(IOException e) {
			 // An I/O failure is rethrown with a localized message; the entry's draft id is then
			 // left unchanged because the next line is not reached.
			 throw new PersonalDraftDataModificationException(
			 	i18n.core("editformparser_error_message_unexpected_save_draft_problem"),
			 	e);
		}
		// createPrivateDraftRecord reads getDraftID, so a later save of this entry reuses the
		// stored id.
		entry.setDraftID(draftRecord.getId());
		
	}
	
	private final PrivateDraftRecord createPrivateDraftRecord(
		Map<String,String> draftPropsMap, GetProperty draftProps) {
			
        final PrivateDraftRecord record = 
        	PrivateDraftUtil.newPrivateDraftRecord(entry.getContext().getUser());
        final String existingEntry = 
        	entry.getDraftID();
        // A first save has no draft id and keeps the uuid from newPrivateDraftRecord; otherwise
        // the entry's existing id replaces it.
        if(existingEntry != null) {
        	record.uuid = existingEntry;
        }       	
        record.mainType = "entry";
        record.subType = entry.getEntryClass().getName();
        // saveCorePropertiesMNE always writes mne_draft, using a localized default when the title
        // is blank, so this title is set.
        record.displayTitle = draftPropsMap.get("mne_draft");
        record.setSavedValuesWithContent(draftPropsMap);
        record.associatedTempFileNames = new ArrayList<String>();
        // Attachments are read back from the properties just written; persisted references and
        // entries with no resource path are skipped, and only the bare file name of each local
        // path is kept.
        for(FileData file : PersonalDraftUtil.loadAttachmentsMNE(draftProps)) {
        	if(file.isReferenceToPersistedFile()) {
        		continue;
        	}
        	String localFileName = file.getFileResourcePath();
        	if(localFileName != null) {
        		record.associatedTempFileNames.add(
        			JavaFileUtil.stripPath(localFileName));
        	}
        }  
       
        return record;
    }
    

	/**
	 * Writes the title, content, target, label, comment-target and format fields, then appends the
	 * entry's own properties.
	 */
	private final void saveCorePropertiesMNE(GetPutProperty put) {
		SimpleProperties.saveString(put,"mne_title", entry.getTitle()); 
		SimpleProperties.saveString(put,"mne_content", entry.getContent());
		SimpleProperties.saveBoolean(put,"mne_textonly", entry.hasAutomaticLineWrapping());

		if(entry instanceof NewEdit_) {
		  final NewEdit_ newEdit = (NewEdit_) entry;
			// For an edit, edit_exactentry is true when the entry is not the current version.
			SimpleProperties.saveString(put, "objproj", entry.getProject().getName());
			SimpleProperties.saveInt(put, "objentry", newEdit.getTractionId().getEntry());
			SimpleProperties.saveBoolean(put, "edit_exactentry", !newEdit.isCurrent());
		} else {
			// Entries other than edits may lack a project; objproj is then omitted while objentry
			// is still written.
			if(entry.getProject() != null) {
				SimpleProperties.saveString(put, "objproj", entry.getProject().getName());
			}
			SimpleProperties.saveInt(put, "objentry", -1);	/* -1 is the invalid id */
		}

		if (entry instanceof MailReply_) {
			// Reply targets are saved as their names joined by commas, for example targets named A
			// and B give "A,B".
			Iterator<String> targets = Arrays.stream(((MailReply_) entry).getTargetIds())
				.map(TractionId::getName).iterator();
			SimpleProperties.saveString(put, "emailreplytargetproject", StringUtil.join(targets,','));
		}

		SimpleProperties.saveListSingleProperty(put, "labelnames", entry.getLabels());
    
		SimpleProperties.saveListSingleProperty(put,"mne_verbs", entry.getVerbs());
		SimpleProperties.saveListSingleProperty(put,"mne_objects", entry.getObjects(), true);

		SimpleProperties.saveListSingleProperty(put, "mne_rsexp", entry.getRsExp(), false);

		String draftTitle = entry.getTitle();

		// A null, empty or whitespace-only title is replaced only in mne_draft; mne_title above
		// keeps the raw value.
		if (StringUtils.isBlank(draftTitle)) {
			draftTitle = i18n.core("newentry_untitled_draft_default_title");
		}

		SimpleProperties.saveString(put,"mne_draft", draftTitle);
		SimpleProperties.saveInt(put,"mne_nextattach", entry.getNextAttachmentZeroBased());

		if (entry instanceof NewEntry) {
			final NewEntry newEntry= (NewEntry)entry;
			final TractionId commentTargetId =  newEntry.getCommentTargetId();

			// Null or invalid comment targets write no comment-target keys.
			if(commentTargetId != null && commentTargetId.isValid()) {
				SimpleProperties.saveString(put, "commenttargetproject",commentTargetId.getProject().getName());
				SimpleProperties.saveInt(put, "commenttargetentry", commentTargetId.getEntry());

				// Item-level targets also keep the item id.
				if(commentTargetId.getType() == 3) {
					SimpleProperties.saveInt(put, "commenttargetitem", commentTargetId.getId());
				}
			}
		}

		SimpleProperties.saveString(put, "editmode", EditFormParser.getEditMode(entry.getContentFormat()));

		// Only drafts that already have an id record draftid.
		if (entry.getDraftID() != null) {
			SimpleProperties.saveString(put, "draftid", entry.getDraftID());
		}

		SimpleProperties.saveBoolean(put, "autosave", entry.isAutoSave());
		SimpleProperties.saveBoolean(put, "linkbynames", entry.getLinkByNames());
		new ComplexPropertyList<PageNameState>("pagenamestates", entry.getPageNameStates(), PageNameState.class).saveInstance(put);
	
		SimpleProperties.saveListSingleProperty(put,"mne_entrylabels", entry.getEntryLabels());
	
		String customType = entry.getEntryClass().getCustomEntryTypeName();
	
		if (customType != null) {
			SimpleProperties.saveString(put, "custom_type", customType);
		}

		// Runs last, after all fixed keys have been written.
		saveEntryProperties(put);
	}

	/**
	 * Takes a write-only view and stores the forward-link scope and, for mail entries, the mail
	 * headers and options.
	 */
	private void saveCustomProperties(PutProperty put) {
		PageNameState forwardLinkNameState = entry.getForwardLinkNameState();
	
		if ((forwardLinkNameState != null) && (forwardLinkNameState.curname != null)) {
			// -3 marks an unresolved scope: no scope project gives -1, a valid project gives its
			// id, and a non-null invalid project leaves -3, so neither forward-link key is
			// written.
			int scopeID = -3;
			Project_ scopeProject = AbstractNewContentEntry_.getPageNameScopeProject(forwardLinkNameState);
		
			if (scopeProject == null) {
				scopeID = -1;
			} else {
				if (scopeProject.isValid()) {
					scopeID = scopeProject.getId();
				}
			}
		
			if (scopeID != -3) {
				SimpleProperties.saveString(put, "forwardlinkname", forwardLinkNameState.curname);
				SimpleProperties.saveInt(put, "forwardlinkprojid", scopeID);
			}
		}

		// Only mail entries store sender, recipients, reply-to, extra headers, format and the link
		// option.
		if(entry instanceof NewMailEntry_) {
		  final NewMailEntry_ mailEntry = (NewMailEntry_) entry;
			SimpleProperties.saveString(put, "mail_from", mailEntry.getFrom());
			SimpleProperties.saveString(put, "mail_to", mailEntry.getRecipients(Message.SupportedRecipientType.TO));
			SimpleProperties.saveString(put, "mail_cc", mailEntry.getRecipients(Message.SupportedRecipientType.CC));
			SimpleProperties.saveString(put, "mail_bcc", mailEntry.getRecipients(Message.SupportedRecipientType.BCC));
			SimpleProperties.saveString(put, "mail_replyto", mailEntry.getReplyTo());

			// Each custom header is converted to one string so the headers can be saved as a list.
			List<String> customHeaderStrList = mailEntry.getCustomHeaders().stream()
				.map(MailUtil::headerToString).collect(Collectors.toList());

			SimpleProperties.saveList(put, "mail_other_headers", customHeaderStrList, 3, false);

			// The format is paired with its locked flag, and the legacy converter turns the pair
			// into the integer stored under mail_format.
			LockableValueHolder<EmailMessageFormat> format = LockableValueHolder.getInstance( 
				mailEntry.getMessageFormat(), mailEntry.isMessageFormatLocked(), false);

			SimpleProperties.saveInt(put, "mail_format", LegacyProperties.emailMessageFormat2code(format));
			// The include-links option is paired with its locked flag and converted to an integer
			// code in the same way.
			LockableValueHolder<Boolean> includeTractionLinks = LockableValueHolder.getInstance(mailEntry.getIncludeTractionLinks(), 
				mailEntry.isIncludeTractionLinksLocked(), false);

			SimpleProperties.saveInt(put, "mail_includelinks", LegacyProperties.emailMessageIncludeLinks2code(includeTractionLinks));
		}
   }

	private final void saveEntryProperties(GetPutProperty put) {
		List<String> names = new ArrayList<>();
		GetProperty props = entry.getProperties().toReadOnly();

		// Null names are skipped, and null values are stored as empty strings.
		for (String propName : props.getPropertyNames()) {
			if (propName != null) {
				String value = props.getProperty(propName);
				SimpleProperties.saveString(put, propName, StringUtils.defaultString(value));
				names.add(propName);
			}
		}
		// The names saved above are also stored as one list, so the set of custom keys can be told
		// apart from the fixed ones.
		SimpleProperties.saveListSingleProperty(put, "customproplist", names);
	}
}
