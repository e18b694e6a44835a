package core.traction.sdk.edit.draft;

import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.draft.PrivateDraftUtil;
import core.traction.journal.record.PrivateDraftRecord;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.Iterator;
import java.util.List;
import java.util.SequencedSet;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;

/**
 * A set of entry-creation choices specified by a record for a personal draft.
 * Lazy loads properties. Parsing some of these properties requires 
 * security context, so no code pages should call this via a security override.
 */
public abstract class InterpretedValues {
	
	protected final Context_ ctx;
	protected final FormProperties form;
	protected final MapPropertyStore savedValues;
	private boolean filled;
	private Project_ postProject;	
	private TractionId_ editTargetId;
	private TractionId_ commentTargetId;	
	private SequencedSet<? extends TractionId> emailReplyTargetIds;
	private TractionId_ goalId;
	private TractionId_ milestoneId;
	private List<PageNameState> pageNameStates;
	private SequencedSet<EmailAddress> toAddresses;
	private TractionId_ firstRelated;	
	private final String content;
	private final String contentSnippetText;
	
	/**
	 * Drafts recognised as form-factory drafts get the form-factory interpretation; every other
	 * draft is read as classic.
	 */
	public static final InterpretedValues getInstance(Context_ ctx, PrivateDraftRecord record, FormProperties form) {
		final MapPropertyStore valueStore = new MapPropertyStore(
				"Personal Draft Saved Values", record.getSavedValues());
		if (PrivateDraftUtil.isFormFactoryDraft(record)) {
			return new FormFactoryInterpretedValues(ctx, form, valueStore, record.content, record.contentSnippet);
		}
		return new ClassicInterpretedValues(ctx, form, valueStore, record.content, record.contentSnippet);
	}

	/**
	 * Constructor for this object. Values are loaded lazily.
	 * 
	 * @param form Full properties of the draft.
	 * @param savedValues Previously saved values for the draft.
	 */
	protected InterpretedValues(Context_ ctx, FormProperties form, MapPropertyStore savedValues, String content, String contentSnippetText) {
		this.ctx = ctx;
		this.form = form;
		this.savedValues = savedValues;
		this.content = content;
		this.contentSnippetText = contentSnippetText;
	}
	
	protected final TractionSecurityManager_ security() {
		return ctx.security();
	}

	/**
	 * @return The preferred project for the post, or null.
	 */
	public final Project_ getPostProject() {
		fill();
		return postProject;
	}

	/**
	 * @return The ID of an entry to edit, or null.
	 */
	public final TractionId_ getEditTargetId() {
		fill();
		return editTargetId;
	}

	/**
	 * @return The ID of an entry to comment on, or null.
	 */
	public final TractionId_ getCommentTargetId() {
		fill();
		return commentTargetId;
	}

	/**
	 * @return The IDs of entries to reply to, or null.
	 */
	public final SequencedSet<? extends TractionId> getEmailReplyTargetIds() {
		fill();
		return emailReplyTargetIds;
	}

	/**
	 * @return The goal ID of an entry to link to, or null.
	 */
	public final TractionId_ getGoalId() {
		fill();
		return goalId;
	}

	/**
	 * @return The milestone ID of an entry to link to, or null.
	 */
	public final TractionId_ getMilestoneId() {
		fill();
		return milestoneId;
	}

	/**
	 * @return The links represented by a given draft, or an empty list.
	 */
	public final List<PageNameState> getPageNameStates() {
		fill();
		return pageNameStates;
	}
	
	/**
	 * @return The addresses in the To field.
	 */
	public final SequencedSet<EmailAddress> getToFieldAddresses() {
		fill();
		return toAddresses;
	}

	/**
	 * Sets the flag before loading, so a getter called during loading returns the field as it
	 * stands instead of recursing; a load that throws is not retried. The loads run in field
	 * order, and the subclass hooks may read only the inputs given to the constructor.
	 */
	private final void fill() {
		if (filled) {
			return;
		}
		filled = true;
		postProject = getInitPostProject();
		editTargetId = getInitEditTargetId();
		commentTargetId = getInitCommentTargetId();
		emailReplyTargetIds = getInitEmailReplyTargetIds();
		goalId = getInitGoalId();
		milestoneId = getInitMilestoneId();
		pageNameStates = getInitPageNameStates();
		toAddresses = getInitToAddresses();
	}
	
	public final String getContentHtml() {
		if (isTextOnlyContent()) {
			return HtmlUtil.getClassicTextHtml(getContent());
		}
		return getContent();
	}
	
	public abstract boolean isClassic();
	
	protected abstract Project_ getInitPostProject();

	protected abstract TractionId_ getInitEditTargetId();

	protected abstract TractionId_ getInitCommentTargetId();

	protected abstract SequencedSet<? extends TractionId> getInitEmailReplyTargetIds();

	protected abstract TractionId_ getInitGoalId();

	protected abstract TractionId_ getInitMilestoneId();

	protected abstract List<PageNameState> getInitPageNameStates();

	protected abstract SequencedSet<EmailAddress> getInitToAddresses();
	
	protected abstract boolean isTextOnlyContent();
		
	/**
	 * @return the content
	 */
	private final String getContent() {
		return StringUtils.defaultString(content);
	}

	/**
	 * @return The text version of the content snippet to use in the preview display.
	 */
	public final String getContentSnippetText() {
		return StringUtils.defaultString(contentSnippetText);
	}

	/**
	 * @return The HTML version of the content snippet to use in the preview display.
	 */
	public final String getContentSnippetHtmlText() {
		return Transformer.textOnlyToHtml().transform(getContentSnippetText());
	}

	protected final Project_ checkProject(Project_ project) {
		// A project the current user cannot access is treated as absent.
		if ((project == null) || ! security().checkAccessQ(project)) {
			return null;
		}
		return project;
	}
	
	/**
	 * Only the first ID of the set is checked; the rest are ignored.
	 */
	protected final TractionId_ checkId(SequencedSet<? extends TractionId> ids) {
		if (CollectionsUtil.isNullOrEmpty(ids)) {
			return null;			
		}
		return checkId((TractionId_) ids.getFirst());
	}

	protected final TractionId_ checkId(final TractionId_ id) {
		// An unreadable ID becomes null, so callers cannot tell it apart from a missing ID.
		if ((id == null) || ! security().checkReadQ(id, PermissionsTestModerationMode.PERMISSION)) {
			return null;
		}
		return id;
	}
	
	protected final TractionId_ getMatchingRelatedEntry(String requiredCustomEntryType) {
		final TractionId_ firstRelated = getFirstRelated();
		if (firstRelated == null) {
			return null;
		}
		if (firstRelatedTypeMatches(requiredCustomEntryType))	{
			return firstRelated;
		}
		return null;
	}

	private final boolean firstRelatedTypeMatches(String requiredCustomEntryType) {
		try {
			// Reads the cached field directly; callers reach this only after getFirstRelated has
			// set it to something other than the invalid ID.
			final Entry targetEntry = ctx.getJournal().getEntry(firstRelated, ctx.getDefaultJournalRequest());
			if (targetEntry == null) {
				return false;
			}
			return targetEntry.getEntryClass().getName().equals(requiredCustomEntryType);
		} catch (Exception e) {
			Debug.logWarning(Debug.drafts, e, "Unable to retrieve first related entry:");
			return false;
		}
	}
	
	private final TractionId_ getFirstRelated() {
		// The invalid ID is cached as the "looked up, nothing found" marker, so the scan runs at
		// most once; it is mapped back to null on return.
		if (firstRelated == null) {
			firstRelated = loadFirstRelated();
		}
		return TractionId.invalidToNull(firstRelated);
	}

	private final TractionId_ loadFirstRelated() {
		final Iterator<String> verbs = SimpleProperties.loadListSingleProperty(savedValues, PersonalDraftUtil.VERBS).iterator();
		final Iterator<String> objects = getRelationshipTargets().iterator();
		// Verbs and targets are parallel lists paired by position; extra items on the longer list
		// are ignored.
		while (verbs.hasNext() && objects.hasNext()) {
			final String verb = LabelType.RESPONSE.getLabelNameWithNoTypePrefix(verbs.next());
			final String object = objects.next();
			// Only "relates" links count, and the first readable target wins; targets that fail to
			// parse or to pass the check are skipped.
			if (verb.equals("relates")) {
				final TractionId_ checkedId = checkId((TractionId_) ctx.getRapidSelector().parseTractionId(object));
				if (checkedId != null) {
					return checkedId;
				}
			}
		}
		return Engine.atoms.getInvalidId();
	}
	
	/**
	 * A spec that parses to no readable ID falls through to the fqid property instead of returning
	 * null.
	 */
	protected final TractionId_ getIdFromSpecOrFqid(String specPropName, String fqidPropName) {
		final String targetIdSpec = SimpleProperties.loadString(savedValues, specPropName, null);
		TractionId_ targetId = null;
		if (targetIdSpec != null) {
			targetId = checkId(ctx.getRapidSelector().parseTractionIds(targetIdSpec));
		}
		if (targetId !=  null) {
			return targetId;
		}
		return getIdFromFqid(fqidPropName);
	}
	
	protected final TractionId_ getIdFromFqid(final String fqidPropName) {
		// -1 is both the default and the "unset" marker, so a stored fqid of -1 reads as absent.
		final long targetFqid = SimpleProperties.loadLong(savedValues, fqidPropName, -1L);
		if (targetFqid == -1L) {
			return null;
		}
		return checkId(Engine.atoms.getEntryId(targetFqid));
	}
	
	protected abstract List<String> getRelationshipTargets();
}
