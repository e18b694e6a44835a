package core.traction.sdk.edit.draft;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.MailUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tsi.sdk.Context_;

/**
 * Draft values for drafts written by a form factory; fields are read from the "edit"-prefixed
 * saved values and the form properties rather than classic draft keys.
 */
public final class FormFactoryInterpretedValues extends InterpretedValues {

    FormFactoryInterpretedValues(Context_ ctx, FormProperties form, MapPropertyStore savedValues, String content, String contentSnippetHtmlText) {
        super(ctx, form, savedValues, content, contentSnippetHtmlText);
    }
    
    @Override
    public final boolean isClassic() {
        return false;
    }
    
    @Override
    protected final Project_ getInitPostProject() {
        // "edit_project".substring(5) is "project", so this reads the unprefixed key from the
        // saved values; a missing key passes null to the project lookup.
        String projectIdOrName = SimpleProperties.loadString(savedValues, "edit_project".substring(5), null);
        // checkProject drops a project the current user cannot access, so the post project may be
        // null even when one was saved.
        return checkProject((Project_) ctx.getSdkFactory().createProjectFromIdOrName(ctx, projectIdOrName));
    }
    
    @Override
    protected final TractionId_ getInitEditTargetId() {
        // The fqid comes from the form properties, not the saved values; -1 marks it as absent.
        long fqid = SimpleProperties.loadLong(form.getProperties(), "fqid", -1);
        if (fqid == -1) {
            return null;
        }
        TractionId_ targetId = Engine.atoms.getEntryId(fqid);
        // An id that resolves but is not valid is treated like no edit target at all.
        if (targetId != null && targetId.isValid()) {
            return targetId;
        }
        return null;
    }
    
    @Override
    protected final TractionId_ getInitCommentTargetId() {
        ///We attempt to read using the Rapid Selector id spec first, and then using the fqid
        TractionId_ ret = getIdFromSpecOrFqid("edit_comment_id".substring(5), "edit_comment_fqid".substring(5));
        if (ret != null) {
            return ret;
        }
        
        ///Now use the fqid in the draft's saved values
        long targetFqid = SimpleProperties.loadLong(savedValues, "comment_fqid", -1);
        if (targetFqid == -1) {
            return null;
        }
        // Unlike the edit target, the comment target is read-checked, so an entry the user cannot
        // read yields null.
        return checkId(Engine.atoms.getEntryId(targetFqid));
    }
    
    @Override
    protected final Set<TractionId> getInitEmailReplyTargetIds() {
        ///We attempt to read using the Rapid Selector id spec first, and then using the fqid
        TractionId_ ret = getIdFromSpecOrFqid("edit_emailreply_id".substring(5), "edit_emailreply_fqid".substring(5));
        if (ret != null) {
            return ImmutableSet.of((TractionId) ret);
        }
        
        ///Now use the fqid in the form properties
        long targetFqid = SimpleProperties.loadLong(form.getProperties(), "emailreply_fqid", -1);
        if (targetFqid == -1) {
            // Null, not an empty set, means "no reply target"; FormProperties.getFormFactory
            // relies on null to skip the email reply form.
            return null;
        }
        ret = checkId(Engine.atoms.getEntryId(targetFqid));
        if (ret == null) {
            return null;
        }
        return ImmutableSet.of((TractionId) ret);
    }
    
    @Override
    protected final TractionId_ getInitGoalId() {
        ///First check the fqid in the saved values for a target goal id
        TractionId_ fromEntryTag = getIdFromFqid("goal");
        
        if (fromEntryTag != null) {
            return fromEntryTag;
        }
        
        ///Now check for the first related entry target, if it is a goal
        return getMatchingRelatedEntry("goal");
    }
    
    @Override
    protected final TractionId_ getInitMilestoneId() {
        ///First check the fqid in the saved values for a target milestone id
        TractionId_ fromEntryTag = getIdFromFqid("milestone");
        
        if (fromEntryTag != null) {
            return fromEntryTag;
        }
        
        ///Now check for the first related entry target, if it is a milestone
        return getMatchingRelatedEntry("milestone");
    }
    
    @Override
    protected final List<PageNameState> getInitPageNameStates() {
        GetProperty editSavedValues = getEditSavedValues();
        
        // Page name states apply only when link-by-names was saved as true; otherwise an empty,
        // modifiable list is returned.
        if (!SimpleProperties.loadBoolean(editSavedValues, "edit_link_by_names")) {
            return new ArrayList<PageNameState>();
        }
        String serialization = SimpleProperties.loadSplitString(editSavedValues, "edit_names_encoded", "", "");
        return ComplexPropertyList.getListFromSerialization(serialization, PageNameState.class);
    }
    
    @Override
    protected final List<String> getRelationshipTargets() {
        return SimpleProperties.loadListSingleProperty(getEditSavedValues(), "edit_targets");
    }
    
    @Override
    protected final List<EmailAddress> getInitToAddresses() {
        return MailUtil.getEmailAddresses(SimpleProperties.loadString(getEditSavedValues(), "edit_email_to"));
    }
    
    @Override
    protected boolean isTextOnlyContent() {
        return false;
    }
    
    @Override
    public final String toString() {
        return "[FormFactory draft values]";
    }
    
    /**
     * Assumes savedValues is a PropStore; the cast fails otherwise.
     */
    private final GetProperty getEditSavedValues() {
        return ((PropStore) savedValues).getPrefix("edit");
    }
    
}
