/*
 * Rebuilds an editable content entry from a saved private draft of the current user. A draft
 * arrives either as an id, which is looked up through the journal's private draft manager, or as a
 * record, which is reloaded by id when its content is null. loadImpl wraps the record's saved
 * values in a property store and lets createNewEntry choose the kind of entry from the draft's
 * targets. It then fills in core fields, the draft id, attachments and, for mail entries only,
 * mail fields from that store. Keys such as mne_title, editmode and draftid are the ones
 * DraftSaver writes.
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
import com.bralatix.sdk.form.EditFormParser;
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
import core.traction.sdk.edit.NewMailEntry_;
import core.traction.sdk.edit.NewRelationship_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.Header;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.props.LegacyProperties;

final class DraftLoader {
	private final Context_ ctx;

	DraftLoader(Context_ ctx) {
		this.ctx = ctx;
	}

	/**
	 * Load a draft for editing work.
	 *
	 * @param id			Id of the private draft of the current user.
	 */
	public final AbstractNewContentEntry_<?> load(String id)
		throws IOException, AuthenticationException {

      // Looks up the draft for the context's user and passes the result straight to loadImpl, so a
      // record fetched here is not checked for null content again.
      return loadImpl(
       	Engine.journal.privateDraftManager().getDraft(ctx.user(),id,true)); 
	}
	

	/**
	 * Load a draft for editing work.
	 *
	 * @param record	Draft record; reloaded by id when it has no content.
	 */
	public final AbstractNewContentEntry_<?> load(PrivateDraftRecord record) 
		throws IOException, AuthenticationException {
   
      // A record without content is fetched again by its id. There is no loop, because
      // load(String) calls loadImpl directly even if the fetched record also lacks content.
      if(record.content == null) {
      	return load(record.getId());
      } else {
		   return loadImpl(record);
		}   
	}	
		

	/**
	 * Load a draft for editing work.
	 *
	 * @param record	Draft record with its saved values.
	 */
	public final AbstractNewContentEntry_<?> loadImpl(PrivateDraftRecord record) 
		throws AuthenticationException {
			
		// Every later read of saved values, in this method and in the helpers, goes through this
		// one store.
		final GetProperty draftProps = 
			new MapPropertyStore("draft properties",
				record.getSavedValuesWithContent());
		final String draftSource = record.getId();
		final PersonalDraft draftData = 
			PersonalDraftUtil.fromPrivateDraftRecord(ctx,record);

		// The cast expects every factory method used by createNewEntry to return an
		// AbstractNewContentEntry_; any other type would raise a ClassCastException here.
		final AbstractNewContentEntry_<?> newEntry = 
			(AbstractNewContentEntry_<?>)
				createNewEntry(draftData, draftProps);
		final String displayTitle = draftData.getDisplayTitle();
		// This must run before the fallback below. It sets the draft id from the stored draftid
		// key, which may be absent and leave the id null.
		loadCorePropertiesMNE(newEntry, draftProps, ctx, displayTitle);
		// Fall back to the record id when no draft id was stored.
		if (newEntry.getDraftID() == null) {
			newEntry.setDraftID(record.getId());
	}
		// Attachments come from the PersonalDraft built from the record, not from draftProps.
		newEntry.setAttachments(PersonalDraftUtil.loadAttachmentsMNE(draftData));
		// Mail fields are applied last, onto the entry the factory built; entries that are not
		// mail entries are left unchanged.
		loadCustomProperties(newEntry, draftProps);
		Debug.edit.println("Successfully loaded private draft ", displayTitle, " at ", draftSource);
		
		return newEntry;
	}

	/**
	 * Targets are checked in a fixed order: edit target, then email reply targets, then comment
	 * target, else a plain new entry. For example, a draft with both an edit target and a comment
	 * target becomes an edit.
	 */
	private final NewContentEntry createNewEntry(PersonalDraft draftData, GetProperty draftProps)
		throws AuthenticationException {

		final Project proj = draftData.getPostProject();
		final TractionId editId = draftData.getEditTargetId();
		if (editId != null) {
			// Edit of an existing entry.
			return ctx.getSdkFactory().createNewEntryEdit(editId, ctx, getContentFormat(draftProps), useExactEntry(draftProps));
		} 
		
		final Set<TractionId> replyids = draftData.getEmailReplyTargetIds();
		// Only null skips this branch. A non-null but empty set still creates a mail reply with
		// zero target ids.
		if (replyids != null) {
			// Create an email reply.
			return ctx.getSdkFactory().createMailReply(replyids.toArray(new TractionId[replyids.size()]), proj, ctx);
		} 
		
		final TractionId commentTargetId = draftData.getCommentTargetId();
		if (commentTargetId != null) {
			// Creating a new comment.
			return ctx.getSdkFactory().createNewComment(proj, commentTargetId, ctx);
		} 
		
		// Creating a new entry.
		return ctx.getSdkFactory().createNewEntry(proj, ctx);
	}


	private final NewContentEntry.ContentFormat getContentFormat(GetProperty draftProps) {
		// TEXT is passed as the default format for when editmode is not stored.
		return NewContentEntry.ContentFormat.fromString(SimpleProperties.loadString(draftProps, "editmode"), 
			NewContentEntry.ContentFormat.TEXT);
	}

	private final boolean useExactEntry(GetProperty draftProps) {
		// DraftSaver stores the negation of isCurrent() of an edit under this key.
		return SimpleProperties.loadBoolean(draftProps, "edit_exactentry");
	}

	private void loadCorePropertiesMNE(AbstractNewContentEntry_<?> newEntry, GetProperty get,
		Context context, String drafttitle) {

		// The user's plaintextpost preference, or false if it is unset, is the default for line
		// wrapping when the draft has no mne_textonly value.
		boolean defaultTextOnly = SimpleProperties.loadBoolean(newEntry.getContext().getPersonal().getPreferences().getProperties(),
			"plaintextpost", false);

		String customTypeName = null;

		// A custom type name from the draft is used only when the entry's current class has none.
		// Otherwise null is passed and only _class decides the effective class.
		if (newEntry.getEntryClass().getCustomEntryTypeName() == null) {
			customTypeName = SimpleProperties.loadString(get, "custom_type");
		}

		newEntry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEffectiveEntryClass(customTypeName, SimpleProperties.loadString(get,
			"_class")));
		newEntry.modifyTitle(SimpleProperties.loadString(get, "mne_title", ""));
		newEntry.modifyContent(SimpleProperties.loadString(get, "mne_content", ""));
		newEntry.setAutomaticLineWrappingActive(SimpleProperties.loadBoolean(get, "mne_textonly", defaultTextOnly));
		newEntry.modifyDraftTitle(drafttitle);

		// The default edit mode follows the wrapping flag set just above: "text" when wrapping is
		// active, otherwise "htmledit". A stored editmode overrides it.
		String editFormat = SimpleProperties.loadString(get, "editmode", newEntry.hasAutomaticLineWrapping() ? "text" : "htmledit");

		newEntry.setContentFormat(EditFormParser.getContentFormat(editFormat));
		newEntry.setLabels(SimpleProperties.loadListSingleProperty(get, "labelnames"));

		newEntry.setRsExp(SimpleProperties.loadListSingleProperty(get, "mne_rsexp"));

		// Relationships are restored only for templates. Verbs and objects are paired by index and
		// cut to the shorter list, so 3 verbs with 2 objects give 2 relationships.
		if (newEntry.isTemplate()) {
			List<String> verbs = SimpleProperties.loadListSingleProperty(get, "mne_verbs");
			List<String> objects = SimpleProperties.loadListSingleProperty(get, "mne_objects");

			int sz = Math.min(verbs.size(), objects.size());
			ArrayList<NewRelationship> relationships = new ArrayList<NewRelationship>();

			for (int i = 0; i < sz; i++) {
				relationships.add(new NewRelationship_(verbs.get(i), objects.get(i)));
			}

			newEntry.setRelationships(relationships);
		}

		SimpleProperties.loadInt(get, "mne_nextattach", newEntry.getNextAttachmentZeroBased());
		// This overwrites any draft id the entry had. It may be null, and loadImpl then falls back
		// to the record id.
		newEntry.setDraftID(SimpleProperties.loadString(get, "draftid"));
		newEntry.setIsAutoSave(SimpleProperties.loadBoolean(get, "autosave"));

		ArrayList<PageNameState> tempNameStates = new ArrayList<PageNameState>();

		new ComplexPropertyList<PageNameState>("pagenamestates", tempNameStates, PageNameState.class).loadInstance(get);

		String forwardLinkName = SimpleProperties.loadString(get, "forwardlinkname");
		// -2 marks a missing project id. DraftSaver writes -1 for a name with no scope project and
		// a project id otherwise.
		int forwardLinkProjID = SimpleProperties.loadInt(get, "forwardlinkprojid", -2);
		PageNameState forwardLinkNameState = null;

		// The forward link state is built only when a name and a project id were both stored. Its
		// last argument is true when the name is not available. If a stored project id no longer
		// gives a valid project, the state stays null.
		if (StringUtils.isNotEmpty(forwardLinkName) && (forwardLinkProjID != -2)) {
			if (forwardLinkProjID == -1) {
				forwardLinkNameState = new PageNameState(-1, forwardLinkName, null, null, false, false, !newEntry.nameAvailable(null, forwardLinkName));
			} else {
                Project p = Engine.atoms.getProject(forwardLinkProjID);
                
					if (p != null && p.isValid()) {
						forwardLinkNameState = new PageNameState(-1, forwardLinkName, null, p.getName(), false, false,
							!newEntry.nameAvailable(p, forwardLinkName));
					}
			}
		}

		// When linkbynames is not stored, it defaults to true only if the entry already has page
		// name states. The states just loaded into tempNameStates are not used for this check.
		boolean tempLinkByNames = SimpleProperties.loadBoolean(get, "linkbynames", !newEntry.getPageNameStates().isEmpty());

		newEntry.setNameLinkData(tempLinkByNames, tempNameStates, forwardLinkNameState);
		// The stored label string is parsed into ids by the context's rapid selector; an absent
		// value becomes the empty string.
		newEntry.setEntryLabels(Arrays.asList(context.getRapidSelector().parseTractionIds(SimpleProperties.loadString(get, "mne_entrylabels", ""))));

		// Names listed under customproplist are copied into the entry's own properties. _class and
		// custom_type are skipped because they already went into the entry class above, and names
		// with no stored value are dropped.
		for (Iterator<String> propnames =  SimpleProperties.loadList(get,"customproplist").iterator(); propnames.hasNext();) {
			final String name = propnames.next();
			
			if("_class".equals(name) || "custom_type".equals(name)) {
			   continue;
			}
			
			final String value = SimpleProperties.loadString(get, name);
			
			if (value != null) {
				SimpleProperties.saveString(newEntry.getProperties(), name ,value);
			}
		}
	}

	private final void loadCustomProperties(AbstractNewContentEntry_<?> newEntry, GetProperty get) {
		if(newEntry instanceof NewMailEntry_) {
         final NewMailEntry_ mailEntry = (NewMailEntry_) newEntry;
        	// Each address field is applied only if it was stored. A bad address is logged as a
        	// warning and loading continues, so one invalid address does not fail the whole draft.
        	if (get.hasProperty("mail_from")) {
				try {
					mailEntry.setFrom(SimpleProperties.loadString(get, "mail_from"));
				} catch (AddressException e) {
					Debug.logWarning(Debug.drafts, e, "Failed to set From: on " + mailEntry);
				}
			}

			if (get.hasProperty("mail_to")) {
				try {
					mailEntry.addRecipients(SimpleProperties.loadString(get, "mail_to"), Message.SupportedRecipientType.TO);
				} catch (AddressException e) {
					Debug.logWarning(Debug.drafts, e, "Failed to set To: on " + mailEntry);
				}
			}

			if (get.hasProperty("mail_cc")) {
				try {
					mailEntry.addRecipients(SimpleProperties.loadString(get, "mail_cc"), Message.SupportedRecipientType.CC);
				} catch (AddressException e) {
					Debug.logWarning(Debug.drafts, e, "Failed to set Cc: on " + mailEntry);
				}
			}

			if (get.hasProperty("mail_bcc")) {
				try {
					mailEntry.addRecipients(SimpleProperties.loadString(get, "mail_bcc"), Message.SupportedRecipientType.BCC);
				} catch (AddressException e) {
					Debug.logWarning(Debug.drafts, e, "Failed to set Bcc: on " + mailEntry);
				}
			}

			if (get.hasProperty("mail_replyto")) {
				try {
					mailEntry.setReplyTo(SimpleProperties.loadString(get, "mail_replyto"));
				} catch (AddressException e) {
					Debug.logWarning(Debug.drafts, e, "Failed to set Reply-To: on " + mailEntry);
				}
			}

			List<String> customHeaderStrList = new ArrayList<String>();

			SimpleProperties.loadList(get, "mail_other_headers", customHeaderStrList, 3);

			// Each stored header string is parsed back into a header. One that the entry rejects
			// is logged and skipped, and the remaining headers are still added.
			for (String headerStr : customHeaderStrList) {
				Header header = MailUtil.parseHeaderLine(headerStr, false, null);

				try {
					mailEntry.addEmailHeader(header);
				} catch (Exception e) {
					Debug.log.println("Could not add header \"" + header + "\" from saved draft: " + e.getMessage());
				}
			}

			// Legacy integer codes are decoded into lockable holders. Only the held value is
			// applied to the entry, not the lock state.
			LockableValueHolder<Boolean> includeLinks = LegacyProperties.loadEmailMessageIncludeLinksFromDraft(SimpleProperties.loadInt(get, "mail_includelinks"));

			mailEntry.setIncludeTractionLinks(includeLinks.getValue().booleanValue());

			LockableValueHolder<EmailMessageFormat> format = LegacyProperties.loadEmailMessageFormatFromDraft(SimpleProperties.loadInt(get, "mail_format"));

			mailEntry.setMessageFormat(format.getValue());
		}
	}
}
