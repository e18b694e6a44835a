/*
 * Supplies draft values for form-factory drafts by implementing the hooks that
 * InterpretedValues.fill runs once, on first access. Targets come from unprefixed saved-value keys
 * or from fqids, and each is checked for access. Goal and milestone fall back to a matching first
 * related entry. Links, relationship targets and To addresses come from the saved values' "edit"
 * prefix view, and content is always treated as HTML.
 */
package core.traction.sdk.edit.draft;

import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.SequencedSetUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;

import tsi.sdk.Context_;

/**
 * A set of entry-creation choices specific to editing forms.
 */
public final class FormFactoryInterpretedValues extends InterpretedValues {

	FormFactoryInterpretedValues(Context_ ctx, FormProperties form, MapPropertyStore savedValues,
			String content, String contentSnippetHtmlText) {
		super(ctx, form, savedValues, content, contentSnippetHtmlText);
	}
	
	@Override
	public final boolean isClassic() {
		return false;
	}

	@Override
	protected final Project_ getInitPostProject() {
		// The key evaluates to "project". The stored value may be an ID or a name, and
		// checkProject yields null if it is missing or inaccessible.
		final String projectIdOrName = SimpleProperties.loadString(savedValues, "edit_project".substring(5), null);
		return checkProject((Project_)ctx.getSdkFactory().createProjectFromIdOrName(projectIdOrName));
	}

	@Override
	protected final TractionId_ getInitEditTargetId() {
		// Reads "fqid" from the form properties, where -1 means absent. The ID is checked only for
		// validity, not for read permission.
		final long fqid = SimpleProperties.loadLong(form.getProperties(), "fqid", -1L);
		if (fqid == -1L) {
			return null;
		}
		final TractionId_ targetId = Engine.atoms.getEntryId(fqid);
		if ((targetId == null) || (! targetId.isValid())) {
			return null;
		}
		return targetId;
	}

	@Override
	protected final TractionId_ getInitCommentTargetId() {
		final TractionId_ ret = getIdFromSpecOrFqid("edit_comment_id".substring(5), "edit_comment_fqid".substring(5));
		if (ret != null) {
			return ret;
		}
		final long targetFqid = SimpleProperties.loadLong(savedValues, "comment_fqid", -1L);
		if (targetFqid == -1L) {
			return null;
		}
		return checkId(Engine.atoms.getEntryId(targetFqid));
	}

	@Override
	protected final SequencedSet<? extends TractionId> getInitEmailReplyTargetIds() {
		TractionId_ ret = getIdFromSpecOrFqid("edit_emailreply_id".substring(5), "edit_emailreply_fqid".substring(5));
		if (ret != null) {
			return  SequencedSetUtil.singletonSequencedSet(ret);
		}
		// This fallback reads the form properties rather than the saved values, and wraps any
		// readable ID as a one-element set.
		final long targetFqid = SimpleProperties.loadLong(form.getProperties(), "emailreply_fqid", -1L);
		if (targetFqid == -1L) {
			return null;
		}
		ret = checkId(Engine.atoms.getEntryId(targetFqid));
		if (ret == null) {
			return null;
		}
		return SequencedSetUtil.singletonSequencedSet(ret);
	}

	@Override
	protected final TractionId_ getInitGoalId() {
		// A readable "goal" fqid in the saved values wins. Otherwise the first readable "relates"
		// target counts, but only if its entry class is named "goal".
		final TractionId_ fromEntryTag = getIdFromFqid("goal");
		if (fromEntryTag != null) {
			return fromEntryTag;
		}
		return getMatchingRelatedEntry("goal");
	}

	@Override
	protected final TractionId_ getInitMilestoneId() {
		final TractionId_ fromEntryTag = getIdFromFqid("milestone");
		if (fromEntryTag != null) {
			return fromEntryTag;	
		}
		return getMatchingRelatedEntry("milestone");
	}

	@Override
	protected final List<PageNameState> getInitPageNameStates() {
		final GetProperty editSavedValues = getEditSavedValues();
		// Links by name are only restored when the saved flag is set; otherwise the draft has no
		// page-name states.
		if (!SimpleProperties.loadBoolean(editSavedValues, "edit_link_by_names")) {
			return Collections.emptyList();
		}
		final String encodedStringss = SimpleProperties.loadSplitString(editSavedValues, "edit_names_encoded", "", "");
		return ComplexPropertyList.getListFromSerialization(encodedStringss, PageNameState.class);
	}
	
	@Override
	protected final List<String> getRelationshipTargets() {
		return SimpleProperties.loadListSingleProperty(getEditSavedValues(), "edit_targets");
	}
	
	@Override 
	protected final SequencedSet<EmailAddress> getInitToAddresses() {
		// LinkedHashSet keeps the parsed address order and drops repeated addresses.
		return new LinkedHashSet<>(MailUtil.getEmailAddresses(SimpleProperties.loadString(getEditSavedValues() , "edit_email_to")));
	}
	
	@Override
	protected boolean isTextOnlyContent() {
		// False means getContentHtml returns the stored content as is, without text-to-HTML
		// conversion.
		return false;
	}
	
	private final GetProperty getEditSavedValues() {
		return ((PropStore) savedValues).getPrefix("edit");
	}
	
	@Override
	public final String toString() {
		return "[FormFactory draft values]";
	}
}
