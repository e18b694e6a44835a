/*
 * Turns a private draft's saved values into what a restored editor needs: post project, edit,
 * comment and email-reply targets, goal, milestone, page-name states and To addresses. getInstance
 * picks the FormFactory or classic subclass by draft kind. Subclasses supply the getInit* hooks
 * and getRelationshipTargets. Each public getter calls fill, which runs the hooks once in a fixed
 * order and caches the results. checkProject and checkId turn anything the current user may not
 * access or read into null. The first "relates" relationship target is resolved lazily and cached
 * separately, for the goal and milestone hooks.
 */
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

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.draft.PrivateDraftUtil;
import core.traction.journal.record.PrivateDraftRecord;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;

@SuppressWarnings("jol")
public abstract class InterpretedValues {

    protected final Context_ ctx;
    protected final FormProperties form;    
    protected final MapPropertyStore savedValues;

    /**
     * Set before the hooks run, so a hook that calls back into a public getter sees the field's
     * current value instead of recursing.
     */
    private boolean filled;
    private Project_ postProject;
    private TractionId_ editTargetId;
    private TractionId_ commentTargetId;
    private Set<TractionId> emailReplyTargetIds;
    private TractionId_ goalId;
    private TractionId_ milestoneId;
    private List<PageNameState> pageNameStates;
    private List<EmailAddress> toAddresses;
    /**
     * Lazily loaded cache: null means not loaded yet, while the invalid-id marker means loaded
     * with no readable "relates" target, so the load is not repeated.
     */
    private TractionId_ firstRelated;
    private final String content;
    private final String contentSnippetText;

    public static final InterpretedValues getInstance(Context_ ctx, PrivateDraftRecord record, FormProperties form) {
        MapPropertyStore valueStore = new MapPropertyStore("Personal Draft Saved Values", record.getSavedValues());
        // The record decides the subclass; both subclasses get the same saved-value store, named
        // "Personal Draft Saved Values".
        if (PrivateDraftUtil.isFormFactoryDraft(record)) {
            return new FormFactoryInterpretedValues(ctx, form, valueStore, record.content, record.contentSnippet);
        }
        return new ClassicInterpretedValues(ctx, form, valueStore, record.content, record.contentSnippet);
    }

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
    
    public final Project_ getPostProject() {
        fill();
        return this.postProject;
    }
    
    public final TractionId_ getEditTargetId() {
        fill();
        return this.editTargetId;
    }
    
    public final TractionId_ getCommentTargetId() {
        fill();
        return this.commentTargetId;
    }
    
    public final Set<TractionId> getEmailReplyTargetIds() {
        fill();
        return this.emailReplyTargetIds;
    }
    
    public final TractionId_ getGoalId() {
        fill();
        return this.goalId;
    }
    
    public final TractionId_ getMilestoneId() {
        fill();
        return this.milestoneId;
    }
    
    public final List<PageNameState> getPageNameStates() {
        fill();
        return this.pageNameStates;
    }
    
    public final List<EmailAddress> getToFieldAddresses() {
        fill();
        return this.toAddresses;
    }
    
    /**
     * Runs at most once per instance. Because filled is set first, a hook that throws is not
     * retried on later calls, and the fields after it keep their null defaults.
     */
    private final void fill() {
        if (filled) {
            return;
        }
        filled = true;
        
        this.postProject = getInitPostProject();
        this.editTargetId = getInitEditTargetId();
        this.commentTargetId = getInitCommentTargetId();
        this.emailReplyTargetIds = getInitEmailReplyTargetIds();
        this.goalId = getInitGoalId();
        this.milestoneId = getInitMilestoneId();
        this.pageNameStates = getInitPageNameStates();
        this.toAddresses = getInitToAddresses();
    }
    
    /**
     * Content marked text-only is wrapped as classic text HTML; otherwise the stored content is
     * returned as HTML. A null content becomes an empty string in both cases.
     */
    public final String getContentHtml() {
        if (isTextOnlyContent()) {
            return HtmlUtil.getClassicTextHtml(getContent());
        } else {
            return getContent();
        }
    }
    
    public abstract boolean isClassic();
    
    protected abstract Project_ getInitPostProject();
    
    protected abstract TractionId_ getInitEditTargetId();
    
    protected abstract TractionId_ getInitCommentTargetId();
    
    protected abstract Set<TractionId> getInitEmailReplyTargetIds();
    
    protected abstract TractionId_ getInitGoalId();
    
    protected abstract TractionId_ getInitMilestoneId();
    
    protected abstract List<PageNameState> getInitPageNameStates();
    
    protected abstract List<EmailAddress> getInitToAddresses();
    
    protected abstract boolean isTextOnlyContent();

    private final String getContent() {
        return StringUtils.defaultString(this.content);
    }
    
    public final String getContentSnippetText() {
        return StringUtils.defaultString(this.contentSnippetText);
    }
    
    /**
     * Converts the plain-text snippet to HTML; a null snippet converts the empty string.
     */
    public final String getContentSnippetHtmlText() {
        return Transformer.textOnlyToHtml().transform(getContentSnippetText());
    }
    
    /**
     * Returns null both when the project could not be created and when the current user fails the
     * access check.
     */
    protected final Project_ checkProject(Project_ project) {
        if (project == null || !security().checkAccessQ(project)) {
            return null;
        }
        return project;
    }

    
    /**
     * Only the first parsed id is considered. For example, if a spec parses to [A, B] and A is
     * unreadable, the result is null, not B.
     */
    protected final TractionId_ checkId(TractionId[] ids) {
        if (ids == null || ids.length == 0) {
            return null;
        }
        return checkId((TractionId_) ids[0]);
    }
    
    /**
     * Read permission is tested in PERMISSION moderation mode, and a null id is rejected without a
     * security call.
     */
    protected final TractionId_ checkId(TractionId_ id) {
        if (id == null || !security().checkReadQ(id, PermissionsTestModerationMode.PERMISSION)) {
            return null;
        }
        return id;
    }
    
    protected final TractionId_ getMatchingRelatedEntry(String requiredCustomEntryType) {
        TractionId_ firstRelated = getFirstRelated();
        if (firstRelated == null) {
            return null;
        }
        
        // firstRelatedTypeMatches reads the firstRelated field directly, so it relies on
        // getFirstRelated having loaded that field on the line above.
        if (firstRelatedTypeMatches(requiredCustomEntryType) == false) {
            return null;
        }
        return firstRelated;
    }
    
    /**
     * The entry class name must equal the required type exactly. A missing entry, or any exception
     * while loading it, is logged and counts as no match instead of failing the fill.
     */
    private final boolean firstRelatedTypeMatches(String requiredCustomEntryType) {
        try {
            Entry targetEntry = ctx.getJournal().getEntry(firstRelated, ctx.getDefaultJournalRequest());
            if (targetEntry == null) {
                return false;
            }
            return targetEntry.getEntryClass().getName().equals(requiredCustomEntryType);
        } catch (Exception e) {
            Debug.logWarning(Debug.drafts, e, "Unable to retrieve first related entry:");
            return false;
        }
    }

    /**
     * Caches the load result, including the invalid-id marker; invalidToNull hides the marker from
     * callers.
     */
    private final TractionId_ getFirstRelated() {
        if (firstRelated == null) {
            firstRelated = loadFirstRelated();
        }
        
        return TractionId.invalidToNull(firstRelated);
    }
    
    /**
     * Walks the "mne_verbs" list and the subclass's relationship targets in parallel and stops at
     * the end of the shorter list. Each verb has its label type prefix removed first. The first
     * "relates" pair whose target parses and is readable wins. For example, verbs [x, relates,
     * relates] with targets [A, B, C], where B is unreadable, yield C.
     */
    private final TractionId_ loadFirstRelated() {
        Iterator<String> verbs = SimpleProperties.loadListSingleProperty(savedValues, "mne_verbs").iterator();
        Iterator<String> objects = getRelationshipTargets().iterator();
        while (verbs.hasNext() && objects.hasNext()) {
            String verb = LabelType.RESPONSE.getLabelNameWithNoTypePrefix(verbs.next());
            String object = objects.next();
            if (verb.equals("relates")) {
                TractionId_ checkedId = checkId((TractionId_) ctx.getRapidSelector().parseTractionId(object));
                if (checkedId != null) {
                    return checkedId;
                }
            }
        }
        return Engine.atoms.getInvalidId();
    }
    
    /**
     * A spec that is absent, parses to nothing, or whose first id is unreadable falls through to
     * the fqid property.
     */
    protected final TractionId_ getIdFromSpecOrFqid(String specPropName, String fqidPropName) {
        String targetIdSpec = SimpleProperties.loadString(savedValues, specPropName, null);
        TractionId_ targetId = null;
        if (targetIdSpec != null) {
            targetId = checkId(ctx.getRapidSelector().parseTractionIds(targetIdSpec));
        }
        if (targetId != null) {
            return targetId;
        }

        return getIdFromFqid(fqidPropName);
    }
    
    protected final TractionId_ getIdFromFqid(String fqidPropName) {
        // -1 is the absent marker, so a stored fqid of -1 is treated as no target.
        long targetFqid = SimpleProperties.loadLong(savedValues, fqidPropName, -1);
        if (targetFqid == -1) {
            return null;
        }
        return checkId(Engine.atoms.getEntryId(targetFqid));
    }

    /**
     * Returns the raw target specs that loadFirstRelated pairs index by index with the saved
     * verbs.
     */
    protected abstract List<String> getRelationshipTargets();


}
