/*
 * Static helpers for private drafts: they create a fresh record for a user, resolve a personal
 * draft type from type names, get the entry class back from a type, and load a draft's
 * attachments. Attachment loading first asks isFormFactoryDraft which storage layout the draft
 * uses. It then decodes either a serialized property list or the layout that PersonalDraftUtil
 * reads.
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
import java.util.UUID;

public final class PrivateDraftUtil
{
	private PrivateDraftUtil()
	{
	}

	public static final PrivateDraftRecord newPrivateDraftRecord(final User user)
	{
		return newPrivateDraftRecord(user, null);
	}

	/**
	 * A null id gets a newly generated id string. The record is stamped with the current time and
	 * gets the same user as both user and owner.
	 */
	public static final PrivateDraftRecord newPrivateDraftRecord(final User user, final UUID id)
	{
		final PrivateDraftRecord record = new PrivateDraftRecord();
		if (id == null)
			record.uuid = JdbcUtil.newIdString();
		else
			record.uuid = id.toString();
		record.date = new Date();
		record.user = UserField.fromUser(user);
		record.owner = UserField.fromUser(user);
		return record;
	}

	public static final PersonalDraftType getDraftType(final String type, final String subType)
	{
		// Only entry draft types are resolved, so any type other than "entry" gives null.
		final PersonalDraftType entryDraftType = EntryPersonalDraftType.forTypeNames(type, subType);
		if (entryDraftType != null)
			return entryDraftType;
		else
			return null;
	}

	public static final EntryClass getEntryClassFromPersonalDraftType(final PersonalDraftType draftType)
	{
		// Returns null for a null type or any non-entry draft type.
		if (draftType instanceof EntryPersonalDraftType)
			return ((EntryPersonalDraftType)draftType).getEntryClass();
		return null;
	}

	public static final List<FileData> getAttachments(final PrivateDraftRecord draft)
	{
		// A draft with null form properties takes this branch, because isFormFactoryDraft treats
		// it as a form draft.
		if (isFormFactoryDraft(draft))
		{
			/*
			 * Form drafts store their attachments as a serialized complex property list.
			 */
			final String serializedAttachments = draft.getSavedValuesWithContent().get("edit_attachments".substring("edit_".length()));
			// A form draft with no saved attachments gets an empty list rather than null.
			if (serializedAttachments != null)
				return ComplexPropertyList.getListFromSerialization(serializedAttachments, FileData.class);
			return Collections.emptyList();
		}
		else
		{
			return PersonalDraftUtil.loadAttachmentsMNE(SimpleProperties.asGetPutProperty(draft.getSavedValuesWithContent()));
		}
	}

	public static final boolean isFormFactoryDraft(final PrivateDraftRecord draft)
	{
		/*
		 * A draft counts as a form draft unless it has form properties
		 * without a 'form' property.
		 */
		if (draft.formProperties != null && draft.formProperties.get("form") == null)
			return false;

		return true;
	}
}
