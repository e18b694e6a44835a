/*
 * Adds personal-draft handling to a new content entry that is being composed. A private DraftState
 * holds the draft id and a cached draft. Reads create an id on demand and fall back to a temporary
 * draft built by the subclass. Saving first rewrites the entry's content into normalized form and
 * then stores the draft under the id. TempPersonalDraft is the unsaved view; it answers mostly by
 * calling the live entry, so it reflects later edits. Reading is gated by checkPersonalDraftQ, and
 * writing by checkPersonalDraftX.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.Transformer;

import core.traction.journal.atom.Project_;
import core.traction.journal.record.ContentEntryRecord;
import core.traction.journal.record.PrivateDraftRecord;
import core.traction.sdk.edit.draft.DisplayAttributes;
import core.traction.sdk.edit.draft.PersonalDraftUtil;

import java.util.Date;
import java.util.List;
import java.util.SequencedSet;
import java.util.Set;
import java.util.UUID;

import tsi.sdk.Context_;

public abstract class AbstractNewNormalContentEntry_<R extends ContentEntryRecord> extends AbstractNewContentEntry_<R> implements NewNormalContentEntry {

	/**
	 * Created in the constructor, so every draft call below can use it without a null check. The
	 * draftId passed in may be null; a fresh id is then made on the first getId.
	 */
	private final DraftState draftState;
	
	protected AbstractNewNormalContentEntry_(Context_ ctx, Project_ proj, int recordType, boolean doInitFlags, UUID draftId) {
		super(ctx,proj,recordType,doInitFlags);
		this.draftState = new DraftState(draftId);
	}

	@Override
	public final PersonalDraft getPersonalDraft() {
		// When the read check fails, the caller gets null rather than an exception.
		// getPersonalDraftId follows the same rule.
		if (getSecurityManager().checkPersonalDraftQ()) {
			return draftState.getPersonalDraft();
		} else {
			return null;
		}
	}

	@Override
	public final PersonalDraft savePersonalDraft() throws AuthenticationException, PersonalDraftDataModificationException {
		// The write check runs before any state changes, so a rejected caller leaves the id and
		// the cached draft untouched. setPersonalDraftId follows the same rule.
		getSecurityManager().checkPersonalDraftX();
		return draftState.persist();
	}

	@Override
	public final String getPersonalDraftId() {
		if (getSecurityManager().checkPersonalDraftQ()) {
			return draftState.getId();
		} else {
			return null;
		}
	}

	@Override
	public final void setPersonalDraftId(String id) throws AuthenticationException {
		getSecurityManager().checkPersonalDraftX();
		draftState.setId(id);
	}
	
	protected abstract PersonalDraft createTempPersonalDraft();
	protected abstract TractionId getCurrentOwningGoalId();
	protected abstract TractionId getCurrentOwningMilestoneId();
	
	/**
	 * Call when persisted as personal draft; stores the normalized content in the entry.
	 */
	private final void onBeforePersistPersonalDraft() {
		// Replaces the entry's own content with the normalized text, so the entry and the saved
		// draft hold the same content afterwards.
		this.modifyContent(getContentForPersonalDraftStorage());
	}

	private final String getContentForPersonalDraftStorage() {
		return Transformer.getNormalizedContent(
				getContent(), 
				isRichText(), 
				this.hasAutomaticLineWrapping()
		);
	}
	
	/**
	 * Holds the id and the cached draft together. Any change of id drops the cached draft, so a
	 * draft is never reported under an id it was not made for.
	 */
	private final class DraftState {
		private UUID uuid;
		private PersonalDraft draft = null;
		
		DraftState(UUID uuid) {
			this.uuid = uuid;
		}
		
		public final PersonalDraft persist() throws PersonalDraftDataModificationException {
			// Every save stores the current entry state and replaces the held draft with the
			// stored draft.
			onBeforePersistPersonalDraft();
			// Passes the uuid field as it stands, which is null if no id was ever set or read.
			draft = PersonalDraftUtil.saveDraft(AbstractNewNormalContentEntry_.this, uuid);
			return draft;
		}
		
		public final PersonalDraft getPersonalDraft() {
			// The temporary draft is made once and reused until the id changes or a save replaces
			// it with the stored draft.
			if (draft == null) {
				draft = createTempPersonalDraft();
			}
			return draft;
		}
		
		public final String getId() {
			return uuid().toString();
		}
		public final void setId(String id) {
			setUuid(PersonalDraftUtil.getValidatedId(id));
		}
		public final void setUuid(UUID uuid) {
			// Setting the same id again is a no-op, so the cached draft survives. A different id,
			// for example one loaded from a request, clears it.
			if (this.uuid == null || !this.uuid.equals(uuid)) {
				setUuidImpl(uuid);
			}
		}
		private final UUID uuid() {
			// Lazily assigns a new id on first read. The id then stays stable for all later getId
			// calls.
			if (uuid == null) {
				setUuidImpl(PersonalDraftUtil.createNewId());
			}
			return uuid;
		}
		private final void setUuidImpl(UUID uuid) {
			this.uuid = uuid;
			this.draft = null;
		}
	}
	
	/**
	 * The draft shown before any save. Identity, title, content and project come from the
	 * enclosing entry. Edit, comment and email-reply flags are off, and isPersisted is false.
	 */
	protected abstract class TempPersonalDraft implements PersonalDraft {
		
		public TempPersonalDraft() {
		}
		
		@Override
		public final String getId() {
			return draftState.getId();
		}
		
		@Override
		public final String getDisplayTitle() {
			return Transformer.textExtractionSnippets().transform(AbstractNewNormalContentEntry_.this.getTitle());
		}

		@Override
		public final String getType() {
			return "entry";
		}

		@Override
		public final String getSubType() {
			return getEntryClass().getName();
		}

		@Override
		public final EntryClass getEntryClass() {
			return AbstractNewNormalContentEntry_.this.getEntryClass();
		}
		
		@Override
		public boolean useFormFactory() {
			return false;
		}
		
		@Override
		public final String getDescription() {
			return DisplayAttributes.getDescriptionText(ctx,this);
		}

		@Override
		public final String getDescriptionHtml() {
			return DisplayAttributes.getDescriptionHtml(ctx,this);
		}

		@Override
		public final boolean isAutoSave() {
			return false;
		}

		@Override
		public final Date lastModified() {
			// There is no stored timestamp, so the current date from the context is reported.
			return ctx.getTodaysDate();
		}
		
		@Override
		public boolean isEdit() {
			return false;
		}
		
		@Override
		public TractionId getEditTargetId() {
			return null;
		}
		
		@Override
		public boolean isComment() {
			return false;
		}

		@Override
		public TractionId getCommentTargetId() {
			return null;
		}
		
		@Override
		public boolean isEmailReply() {
			return false;
		}
		
		@Override
		public SequencedSet<? extends TractionId> getEmailReplyTargetIds() {
			return SequencedSetUtil.emptySequencedSet();
		}

		@Override
		public final boolean hasPostProject() {
			return getPostProject() == null ? false : true;
		}

		@Override
		public final Project getPostProject() {
			return AbstractNewNormalContentEntry_.this.proj;
		}

		@Override
		public final TractionId getOwningGoalId() {
			return getCurrentOwningGoalId();
		}

		@Override
		public final TractionId getOwningMilestoneId() {
			return getCurrentOwningMilestoneId();
		}

		@Override
		public final boolean hasPageNames() {
			return getPageNameStates().isEmpty() ? false : true;
		}

		@Override
		public final List<PageNameState> getPageNameStates() {
			return AbstractNewNormalContentEntry_.this.getPageNameStates();
		}

		@Override
		public SequencedSet<EmailAddress> getEmailRecipients() {
			return SequencedSetUtil.emptySequencedSet();
		}
		
		@Override
		public final GetProperty getFormProperties() {
			return SimpleProperties.emptyGetProperty();
		}
		
		@Override
		public final String getContent() {
			// Reports the same normalized text that a save would store, without modifying the
			// entry.
			return getContentForPersonalDraftStorage();
		}
		
		@Override
		public final String getContentSnippetText() {
			return PrivateDraftRecord.createContentSnippet(getContent()); 
		}

		@Override
		public final String getContentSnippetHtmlText() {
			return Transformer.textOnlyToHtml().transform(getContentSnippetText());
		}

		@Override
		public final NewContentEntry load() {
			// Loading an unsaved draft just returns the entry it wraps.
			return AbstractNewNormalContentEntry_.this;
		}
		
		@Override
		public final boolean isPersisted() {
			return false;
		}

		@Override
		public final String getProperty(String name) {
			return publishedEntryProperties().getProperty(name);
		}
		
		@Override
		public final Set<String> getPropertyNames() {
			return publishedEntryProperties().getPropertyNames();
		}
	}
}
