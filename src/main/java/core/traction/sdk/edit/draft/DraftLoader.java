/*
 * Rebuilds an in-progress entry object from one of the current user's stored private drafts. A
 * load call either fetches the record from the journal by id or takes a record already in hand.
 * loadImpl then wraps the record's saved key/value map in a property store and picks the entry
 * kind (edit, mail reply, comment or plain new entry) from the draft's targets. It fills in core
 * fields, then attachments, then mail-only fields, in that order. The property keys read here are
 * the ones DraftSaver writes, so a saved draft comes back through this class.
 */
package core.traction.sdk.edit.draft;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftLoadFailedException;
import com.bralatix.sdk.edit.PersonalDraftNotFoundException;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.LockableValueHolder;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.record.PrivateDraftRecord;
import core.traction.sdk.edit.AbstractNewContentEntry_;
import core.traction.sdk.edit.AbstractNewNormalContentEntry_;
import core.traction.sdk.edit.MailReply_;
import core.traction.sdk.edit.NewEdit_;
import core.traction.sdk.edit.NewEntry_;
import core.traction.sdk.edit.NewMailEntry_;
import core.traction.sdk.edit.NewRelationship_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.mail.Header;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.props.LegacyProperties;

final class DraftLoader {
	/**
	 * Session context; its user scopes the journal lookup and its SDK factory builds the entry
	 * objects.
	 */
	private final Context_ ctx;

	DraftLoader(Context_ ctx) {
		this.ctx = ctx;
	}

	/**
	 * I/O and runtime failures from the journal are wrapped in a load-failed exception. A null
	 * record becomes the separate not-found exception, so callers can tell a missing draft from a
	 * failed read.
	 */
	public final AbstractNewNormalContentEntry_<?> load(String id) throws PersonalDraftLoadFailedException,
			AuthenticationException {
		PrivateDraftRecord record;
		try {
			record = Engine.journal.privateDraftManager().getDraft(ctx.user(), id, true);
		}
		catch (IOException | RuntimeException e) {
			throw new PersonalDraftLoadFailedException(e);
		}
		if (record == null)
			throw new PersonalDraftNotFoundException(
					i18n.core("editformparser_error_message_could_not_load_draft"));
		return loadImpl(record);
	}

	/**
	 * Accepts a record that may carry only its header. When its content is null, the full record
	 * is re-read from the journal by its id; otherwise it is rebuilt directly. A null record fails
	 * at once with NullPointerException naming "record".
	 */
	public final AbstractNewContentEntry_<?> load(PrivateDraftRecord record)
			throws PersonalDraftLoadFailedException, AuthenticationException {
		Objects.requireNonNull(record, "record");
		if (record.content == null)
			return load(record.getId());
		return loadImpl(record);
	}

	private final AbstractNewNormalContentEntry_<?> loadImpl(PrivateDraftRecord record)
			throws AuthenticationException {
		// The flat key/value pairs saved with the record become the single source for every
		// property read below.
		GetProperty draftProps = new MapPropertyStore("draft properties", record.getSavedValuesWithContent());
		PersonalDraft draftData = PersonalDraftUtil.fromPrivateDraftRecord(ctx, record);

		AbstractNewNormalContentEntry_<?> newEntry;
		// The entry must exist before the loaders run, because they all mutate it. Its concrete
		// type also decides whether loadCustomProperties applies mail fields.
		newEntry = createNewEntry(draftData, draftProps);
		String displayTitle = draftData.getDisplayTitle();

		// Core properties go first, because they set the entry class and content format;
		// attachments and mail fields follow.
		loadCorePropertiesMNE(newEntry, draftProps, ctx, displayTitle);
		newEntry.setAttachments(PersonalDraftUtil.loadAttachmentsMNE(draftData));
		loadCustomProperties(newEntry, draftProps);

		Debug.edit.println("Successfully loaded private draft ", displayTitle, " at ",
				draftData.getId());

		return newEntry;
	}

	/**
	 * Checks the draft's targets in a fixed priority: an edit target wins over mail-reply targets,
	 * which win over a comment target. With none, a plain new entry is made in the draft's
	 * project. Every path passes the validated draft UUID, which ties the entry to its draft.
	 */
	private final AbstractNewNormalContentEntry_<?> createNewEntry(PersonalDraft draftData,
			GetProperty draftProps) throws AuthenticationException {
		UUID draftId = PersonalDraftUtil.getValidatedId(draftData.getId());
		Project proj = draftData.getPostProject();
		{
			// The block limits editId to the edit case.
			TractionId editId = draftData.getEditTargetId();
			if (editId != null)
				return (NewEdit_) ctx.sdkFactory().createNewEntryEdit(//
						editId, getContentFormat(draftProps), useExactEntry(draftProps), draftId);
		}

		Set<? extends TractionId> replyids = draftData.getEmailReplyTargetIds();
		// Any non-null set selects a mail reply, even an empty one.
		if (replyids != null)
			return (MailReply_) ctx.sdkFactory().createMailReply(replyids, proj, draftId);

		TractionId commentTargetId = draftData.getCommentTargetId();
		if (commentTargetId != null)
			return (NewEntry_) ctx.sdkFactory().createNewComment(proj, commentTargetId, draftId);

		return (NewEntry_) ctx.sdkFactory().createNewEntry(proj, draftId);
	}

	/**
	 * Reads the saved "editmode" key, with TEXT passed as the fallback format.
	 */
	private final NewContentEntry.ContentFormat getContentFormat(GetProperty draftProps) {
		return NewContentEntry.ContentFormat.fromString(SimpleProperties.loadString(draftProps, "editmode"),
				NewContentEntry.ContentFormat.TEXT);
	}

	/**
	 * DraftSaver stores the negation of the edit's isCurrent() under this key.
	 */
	private final boolean useExactEntry(GetProperty draftProps) {
		return SimpleProperties.loadBoolean(draftProps, "edit_exactentry");
	}

	private void loadCorePropertiesMNE(AbstractNewNormalContentEntry_<?> newEntry, GetProperty get, Context context,
			String drafttitle) {
		// The user's plaintextpost preference, false if unset, becomes the fallback for
		// mne_textonly when the draft has no value.
		boolean defaultTextOnly = SimpleProperties
				.loadBoolean(newEntry.getContext().getPersonal().getPreferences().getProperties(),
						"plaintextpost", false);

		//Allow custom entry type name to be overridden by the draft itself.
		String customTypeName = null;
		// The draft's saved custom type name is read only when the entry's class has none, so an
		// existing custom type is kept. The effective class is then resolved from that name and
		// the saved _class.
		if (newEntry.getEntryClass().getCustomEntryTypeName() == null)
			customTypeName = SimpleProperties.loadString(get, "custom_type");
		newEntry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory()
				.getEffectiveEntryClass(customTypeName, SimpleProperties.loadString(get, "_class")));

		// Title and content default to empty strings when absent.
		newEntry.modifyTitle(SimpleProperties.loadString(get, "mne_title", ""));
		newEntry.modifyContent(SimpleProperties.loadString(get, "mne_content", ""));
		newEntry.setAutomaticLineWrappingActive(
				SimpleProperties.loadBoolean(get, "mne_textonly", defaultTextOnly));
		// This must follow the line-wrapping step. A missing editmode then defaults to "text" when
		// wrapping is on and to "htmledit" when it is off.
		String editFormat = SimpleProperties.loadString(get, "editmode",
				newEntry.hasAutomaticLineWrapping() ? "text" : "htmledit");
		newEntry.setContentFormat(EditFormParser.getContentFormat(editFormat));

		newEntry.setLabels(SimpleProperties.loadListSingleProperty(get, "labelnames"));
		newEntry.setRsExp(SimpleProperties.loadListSingleProperty(get, "mne_rsexp"));
		// Relationships are restored only for templates. Verbs and objects are paired by index,
		// and the shorter list bounds the count: 3 verbs and 2 objects give 2 relationships, and
		// the third verb is dropped.
		if (newEntry.isTemplate()) {
			List<String> verbs = SimpleProperties.loadListSingleProperty(get, "mne_verbs");
			List<String> objects = SimpleProperties.loadListSingleProperty(get, "mne_objects");
			int sz = Math.min(verbs.size(), objects.size());
			ArrayList<NewRelationship> relationships = new ArrayList<>();
			for (int i = 0; i < sz; i++)
				relationships.add(new NewRelationship_(verbs.get(i), objects.get(i)));
			newEntry.setRelationships(relationships);
		}
		SimpleProperties.loadInt(get, "mne_nextattach", newEntry.getNextAttachmentZeroBased());

		ArrayList<PageNameState> nameStates = new ArrayList<>();
		ComplexPropertyList.loadList("pagenamestates", get, PageNameState.class, nameStates);

		String forwardLinkName = SimpleProperties.loadString(get, "forwardlinkname");
		// -2 is the default when the key is absent, and then no forward link is restored. -1 means
		// no project scope, so availability is checked with a null project. Any other value is
		// looked up as a project id.
		int forwardLinkProjID = SimpleProperties.loadInt(get, "forwardlinkprojid", -2);
		PageNameState forwardLinkNameState = null;
		if (StringUtils.isNotEmpty(forwardLinkName) && forwardLinkProjID != -2) {
			if (forwardLinkProjID == -1) {
				// The last argument is true when the name is not available.
				forwardLinkNameState = new PageNameState(-1, forwardLinkName, null, null, false, false,
						!newEntry.nameAvailable(null, forwardLinkName));
			}
			else {
				Project p = Engine.atoms.getProject(forwardLinkProjID);
				// An unknown or invalid project leaves the forward link unset rather than failing
				// the load.
				if (p != null && p.isValid())
					forwardLinkNameState = new PageNameState(-1, forwardLinkName, null, p.getName(), false,
							false, !newEntry.nameAvailable(p, forwardLinkName));
			}
		}
		// When linkbynames is absent, it defaults to whether the entry already has page name
		// states.
		boolean tempLinkByNames = SimpleProperties.loadBoolean(get, "linkbynames",
				!newEntry.getPageNameStates().isEmpty());

		newEntry.setNameLinkData(tempLinkByNames, nameStates, forwardLinkNameState);
		// Entry labels are stored as one string and parsed back into ids by the context's rapid
		// selector.
		newEntry.setEntryLabels(context.getRapidSelector()
				.parseTractionIds(SimpleProperties.loadString(get, "mne_entrylabels", "")));

		// customproplist names the keys that DraftSaver copied from the entry's own properties.
		// Each one is read back from the flat map into the entry's properties. _class and
		// custom_type are skipped because they were already applied to the entry class above, and
		// keys with no stored value are not written.
		Iterator<String> propnames = SimpleProperties.loadList(get, "customproplist").iterator();
		GetPutProperty props = newEntry.getProperties();
		while (propnames.hasNext()) {
			String name = propnames.next();
			if ("_class".equals(name) || "custom_type".equals(name))
				continue;
			String value = SimpleProperties.loadString(get, name);
			if (value != null)
				SimpleProperties.saveString(props, name, value);
		}
	}

	/**
	 * Only mail entries have extra state to restore; other kinds are left unchanged. Each address
	 * field is applied only when its key exists. A malformed address is logged as a warning and
	 * skipped, so one bad field does not abort the load.
	 */
	private final void loadCustomProperties(AbstractNewContentEntry_<?> newEntry, GetProperty get) {

		if (newEntry instanceof NewMailEntry_) {
			NewMailEntry_ mailEntry = (NewMailEntry_) newEntry;
			if (get.hasProperty("mail_from"))
				try {
					mailEntry.setFrom(SimpleProperties.loadString(get, "mail_from"));
				}
				catch (AddressException e) {
					Debug.logWarning(Debug.drafts, e, "Failed to set From: on " + mailEntry);
				}
			if (get.hasProperty("mail_to"))
				try {
					mailEntry.addRecipients(SimpleProperties.loadString(get, "mail_to"),
							Message.SupportedRecipientType.TO);
				}
				catch (AddressException e) {
					Debug.logWarning(Debug.drafts, e, "Failed to set To: on " + mailEntry);
				}
			if (get.hasProperty("mail_cc"))
				try {
					mailEntry.addRecipients(SimpleProperties.loadString(get, "mail_cc"),
							Message.SupportedRecipientType.CC);
				}
				catch (AddressException e) {
					Debug.logWarning(Debug.drafts, e, "Failed to set Cc: on " + mailEntry);
				}
			if (get.hasProperty("mail_bcc"))
				try {
					mailEntry.addRecipients(SimpleProperties.loadString(get, "mail_bcc"),
							Message.SupportedRecipientType.BCC);
				}
				catch (AddressException e) {
					Debug.logWarning(Debug.drafts, e, "Failed to set Bcc: on " + mailEntry);
				}
			if (get.hasProperty("mail_replyto"))
				try {
					mailEntry.setReplyTo(SimpleProperties.loadString(get, "mail_replyto"));
				}
				catch (AddressException e) {
					Debug.logWarning(Debug.drafts, e, "Failed to set Reply-To: on " + mailEntry);
				}

			List<String> customHeaderStrList = new ArrayList<>();
			// Uses the same 3 that DraftSaver passes when saving this list.
			SimpleProperties.loadList(get, "mail_other_headers", customHeaderStrList, 3);
			for (String headerStr: customHeaderStrList) {
				// Each saved header line is parsed back into a header. A header the entry rejects
				// is logged and skipped, and the rest are still added.
				Header header = MailUtil.parseHeaderLine(headerStr, false, null);
				try {
					mailEntry.addEmailHeader(header);
				}
				catch (Exception e) {
					Debug.log.println(
							"Could not add header \"" + header + "\" from saved draft: " + e.getMessage());
				}
			}

			// The saved integer code is decoded into a value holder, and only its value is applied
			// to the entry.
			LockableValueHolder<Boolean> includeLinks = LegacyProperties
					.loadEmailMessageIncludeLinksFromDraft(SimpleProperties.loadInt(get, "mail_includelinks"));
			mailEntry.setIncludeTractionLinks(includeLinks.getValue());

			LockableValueHolder<EmailMessageFormat> format = LegacyProperties
					.loadEmailMessageFormatFromDraft(SimpleProperties.loadInt(get, "mail_format"));
			mailEntry.setMessageFormat(format.getValue());
		}
	}
}
