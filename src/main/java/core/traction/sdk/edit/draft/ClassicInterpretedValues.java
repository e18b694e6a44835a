package core.traction.sdk.edit.draft;

import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.MailUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.stream.Collectors;

import tsi.sdk.Context_;

/**
 * An extension of {@link InterpretedValues} used in the case of
 * Traction Classic, whose rules are subtly different than
 * that of Daylight.
 */
public class ClassicInterpretedValues extends InterpretedValues {
	
	protected ClassicInterpretedValues(Context_ ctx, FormProperties form, MapPropertyStore savedValues, String content, String contentSnippetHtmlText) {
		super(ctx, form, savedValues, content, contentSnippetHtmlText);
	}

    @Override
    public final boolean isClassic() {
    	return true;
    }
	
	@Override
	protected final Project_ getInitPostProject() {
        String projectName = SimpleProperties.loadString(savedValues, "objproj", null);
        if (projectName == null) {
        	return null;
		}
    	
		// checkProject is applied to the looked-up project, which may itself be null for an
		// unknown name.
		return checkProject(Engine.atoms.getProject(projectName));
	}

	@Override
	protected final TractionId_ getInitEditTargetId() {
        
        Project_ postProject = getPostProject();
        if (postProject == null) {
        	// no editing without a target project.
        	return null;
        }
    	
        // A missing entry number defaults to -1, so this also rejects an absent property; entry
        // number 0 is accepted.
        int editentry = SimpleProperties.loadInt(savedValues, "objentry", -1);
        if (editentry < 0) {
        	// an object entry is required here.
        	return null;
        }
        
		TractionId_ editTarget = postProject.getEntryId(editentry);
		
		if (editTarget == null) {
			// this is an alternative to throwing an exception
			return null;
		}
		
		// we do a forced read-check, not stopping at public security levels
		// as is possible in those cases were we use the non-moded predicates.
		if (!security().checkReadQ(editTarget, PermissionsTestModerationMode.PERMISSION)) {
			return null;
		}
		
		return editTarget;
	}

	@Override
	protected final TractionId_ getInitCommentTargetId() {
		String projectName = SimpleProperties.loadString(savedValues, "commenttargetproject", null);
		if (projectName == null) {
			return null;
		}

		Project_ project = Engine.atoms.getProject(projectName);
		if (project == null) {
			return null;
		}
		
		// the user must be able to access the target project
		if (!security().checkAccessQ(project)) {
			return null;
		}
		
		int targetEntryNumber = SimpleProperties.loadInt(savedValues, "commenttargetentry", -1);
		if (targetEntryNumber < 0) {
			// this is not valid if a project is specified for a comment post
			return null;
		}
		
		int targetItemId = SimpleProperties.loadInt(savedValues, "commenttargetitem", -1);
		
		TractionId_ targetId;
		// The item ID is used only when it is positive; 0 and a missing value both fall back to
		// the top-level entry.
		if (targetItemId > 0) {
			// a specific item within the entry
			targetId = project.getItemId(targetEntryNumber, targetItemId);
		} else {
			// just a top-level entry
			targetId = project.getEntryId(targetEntryNumber);
		}
		
		if (targetId == null) {
			return null;
		}
		
        // comment targets are always validated with a forced read-check
		if (!security().checkReadQ(targetId, PermissionsTestModerationMode.PERMISSION)) {
			return null;
		}
		
		return targetId;
	}

	@Override
	protected final SequencedSet<? extends TractionId> getInitEmailReplyTargetIds() {

		String targetIdsStr = SimpleProperties.loadString(savedValues, "emailreplytargetproject");
		if (targetIdsStr == null) {
			return null;
		}
		
		SequencedSet<? extends TractionId> replyIds = ctx.getRapidSelector().parseTractionIds(targetIdsStr);
		if (replyIds.isEmpty()) {
			return null;
		}
		
		// Filter the targets since they may come from untrusted input;
		// we can only consider entries
		SequencedSet<TractionId> checkedIds = replyIds.stream()
				.filter(TractionId_.class::isInstance)
				.map(TractionId_.class::cast)
				.map(this::checkId)
				.filter(Objects::nonNull)
				.collect(Collectors.toCollection(LinkedHashSet::new));

		// Callers see null rather than an empty set whenever no usable target remains.
		if (checkedIds.isEmpty()) {
		    // return a null if all of them are invalid
		    return null;
		}
		
        return checkedIds;
	}

	@Override
	protected final TractionId_ getInitGoalId() {
		return getMatchingRelatedEntry("goal");
	}

	@Override
	protected final TractionId_ getInitMilestoneId() {
		return getMatchingRelatedEntry("milestone");
	}

	@Override
	protected final List<PageNameState> getInitPageNameStates() {
		List<PageNameState> loadedStates = new ArrayList<>();
		
		// When linkbynames is absent, the presence of pagenamestates decides whether it is loaded.
		if (SimpleProperties.loadBoolean(savedValues, "linkbynames", savedValues.hasProperty("pagenamestates"))) {
			ComplexPropertyList<PageNameState> propList = 
					new ComplexPropertyList<>("pagenamestates", loadedStates, PageNameState.class);
			propList.loadInstance(savedValues.toReadOnly());
		}
		
		return loadedStates;
	}

	@Override
	protected final List<String> getRelationshipTargets() {
		// represents the values ordered in a single property on this form 
        return SimpleProperties.loadListSingleProperty(savedValues, "mne_objects");
	}

	@Override
	protected SequencedSet<EmailAddress> getInitToAddresses() {
		return new LinkedHashSet<>(MailUtil.getEmailAddresses(SimpleProperties.loadString(savedValues, "mail_to")));
	}

	@Override
	protected boolean isTextOnlyContent() {
        boolean defaultTextOnly = SimpleProperties.loadBoolean(ctx.getUser().getUserPreferences(ctx).getProperties(), "plaintextpost");
        // The form value wins, and the user's plaintextpost preference is used only when the form
        // lacks it.
        return SimpleProperties.loadBoolean(savedValues, "mne_textonly", defaultTextOnly);
	}

	@Override
	public final String toString() {
		return "[Classic draft values]";
	}
}
