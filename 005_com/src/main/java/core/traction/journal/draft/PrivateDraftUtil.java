/*
 * Static helpers for private drafts. They create a fresh record for a user, map type names to a
 * draft type, recover the entry class from a type, and read a draft's attachments. Attachments are
 * read in one of two ways, depending on whether the record counts as a form draft.
 */
package core.traction.journal.draft;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.User;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.record.PrivateDraftRecord;
import core.traction.journal.record.UserField;
import core.traction.sdk.edit.draft.PersonalDraftUtil;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class PrivateDraftUtil {
	private PrivateDraftUtil() {
		// Hide default constructor
	}
	
	/**
	   Properties will not be filled. <br>
	   Attachments will not be filled.
	 */
	public static final PrivateDraftRecord newPrivateDraftRecord(User user) {
		PrivateDraftRecord record = new PrivateDraftRecord();
		// Each new record gets a fresh id and the current time, and the same user is recorded as
		// both user and owner.
		record.uuid = JdbcUtil.newIdString();
		record.date = new Date();
		record.user = UserField.fromUser(user);
		record.owner = UserField.fromUser(user);
		return record;
	}

	public static final PersonalDraftType getDraftType(String type, String subType) {
		// Only entry types are recognized; any other type name gives null.
		PersonalDraftType entryDraftType = EntryPersonalDraftType.forTypeNames(type, subType);
		if (entryDraftType != null)
			return entryDraftType;
		return null;
	}

	public static final EntryClass getEntryClassFromPersonalDraftType(PersonalDraftType draftType) {
		if (draftType instanceof EntryPersonalDraftType) {
			return ((EntryPersonalDraftType)draftType).getEntryClass();
		}
		return null;
	}
	
	/**
	   @return will not be null
	 */
	public static final List<FileData> getAttachments(PrivateDraftRecord record) {
		if (isFormFactoryDraft(record)) {
			// The key is edit_attachments without its first five characters; a missing value gives
			// an empty list rather than null.
			String serialization = (String) record.getSavedValuesWithContent().get("edit_attachments".substring(5));
			if (serialization == null) {
				return Collections.emptyList();
			}
			else {
				return ComplexPropertyList.getListFromSerialization(serialization, FileData.class);
			}
		} else {
			return PersonalDraftUtil.loadAttachmentsMNE(SimpleProperties.asGetPutProperty(record.getSavedValuesWithContent()));
		}
	}
	
	public static final boolean isFormFactoryDraft(PrivateDraftRecord record) {
		// A record with no form properties at all counts as a form draft, and so does one whose
		// form properties include a form value.
		if (record.formProperties == null || record.formProperties.get("form") != null)
			return true;
		return false;
	}
}
