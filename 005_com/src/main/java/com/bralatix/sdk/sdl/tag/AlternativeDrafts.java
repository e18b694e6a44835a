/*
 * Picks, from the drafts the parent Drafts tag lists, those aimed at the same edit, comment or
 * email-reply target as the entry being composed, or sharing a page name with it. getDraftList
 * reads the targets, page names and working draft id from the "edit" scope variable, or from form
 * data built from the scope context when that variable is absent. It then hands them to
 * getAlternativeDrafts. That method runs at most two passes of findAlternativeDrafts: one with a
 * target matcher chosen by priority, then one with a page-name matcher. Each pass moves its
 * matches out of the source list, so no draft is returned twice.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlternativeDrafts extends Drafts
{
    public AlternativeDrafts(Configuration config)
    {
        super(config);
    }

    public static final String VAR_ALTERNATIVE_DRAFTS_MESSAGE = "alternativedrafts.message";

    protected List<? extends PersonalDraft> getDraftList(Scope scope)
    {
        // Form data is built only when there is no "edit" entry, so each getter below reads either
        // the entry or the form, never both.
        NewEntry ne = (NewEntry)scope.getVariable("edit");

        EditFormData data = null;
        if (ne == null)
            data = new EditFormData(scope.getContext());
        
        List<? extends PersonalDraft> allDrafts = super.getDraftList(scope);
        
        // All three targets are gathered, but getAlternativeDrafts uses only the first non-null
        // one, in edit, comment, email-reply order.
        TractionId editTarget = getEditTarget(ne, data);
        TractionId commentTarget = getCommentTarget(ne, data);
        TractionId emailReplyTarget = getEmailReplyTarget(ne, data);
        
        List<PageNameState> pageNames = getPageNameStates(ne, data);
        
        String workingDraftID = getWorkingDraftID(ne, data);
        
        List<PersonalDraft> drafts = getAlternativeDrafts(allDrafts, editTarget, commentTarget, emailReplyTarget, pageNames, workingDraftID);
        
        return drafts;
    }
    
    protected static final TractionId getEditTarget(NewEntry ne, EditFormData data)
    {
        if (ne != null && ne instanceof NewEdit)
            return ((NewEdit)ne).getTractionId();
        // A NewEntry that is not a NewEdit falls through to data, which getDraftList leaves null
        // whenever an entry exists, so the result is then null.
        if (data != null)
            return data.editid;
        return null;
    }
    
    protected static final TractionId getCommentTarget(NewEntry ne, EditFormData data)
    {
        TractionId ret = null;
        if (ne != null)
            ret = ne.getCommentTarget();
        // The form's comment id is only consulted when the entry gives no comment target.
        if (ret == null)
            ret = (data != null) ? data.commentid : null;
        return ret;
    }
    
    protected static final TractionId getEmailReplyTarget(NewEntry ne, EditFormData data)
    {
        // Only the first of the reply's targets is used for matching.
        if (ne != null && ne instanceof MailReply)
            return ((MailReply)ne).getTargets()[0];
        if (data != null)
            return data.emailreplyid;
        return null;
    }
    
    protected static final List<PageNameState> getPageNameStates(NewEntry ne, EditFormData data)
    {
        List<PageNameState> nameStates = null;
        // Page names count only when linking by names is switched on; the Boolean is null-checked
        // before unboxing.
        if (ne != null && ne.getLinkByNames())
            nameStates = ne.getPageNameStates();
        else if (data != null && data.linkbynames != null && data.linkbynames)
            nameStates = data.namestates;
        // Entries flagged removed are dropped through the list's own iterator, so the list handed
        // back must support removal.
        if (nameStates != null)
        {
            Iterator<PageNameState> iter = nameStates.iterator();
            while (iter.hasNext())
                if (iter.next().removed)
                    iter.remove();
        }
        return nameStates;
    }
    
    protected static final String getWorkingDraftID(NewEntry ne, EditFormData data)
    {
        if (ne != null)
            return ne.getDraftID();
        if (data != null)
            return data.workingdraftid;
        return null;
    }
    
    /**
     * True as soon as any pair of states is the same, e.g. names [A, B] against a draft with [B]
     * stops at B; an empty list on either side gives false.
     */
    protected static final boolean haveSomeSamePageNames(List<PageNameState> nameStates, PersonalDraft d)
    {
        for (PageNameState pns : nameStates)
            for (PageNameState dpns : d.getPageNameStates())
                if (pns.isSameNameState(dpns))
                    return true;
        return false;
    }
    
    private interface AlternativeDraftMatcher
    {
        boolean matches(PersonalDraft draft);
    }
    
    /*
     * This method is used so our drafts that are edit drafts are not 
     * included in the comment drafts link and so forth.
     */
    public static final List<PersonalDraft> getAlternativeDrafts(List<? extends PersonalDraft> allDrafts, TractionId editTarget, TractionId commentTarget,
                                                                 TractionId emailReplyTarget, List<PageNameState> pageNames, String workingDraftId)
    {
        // An empty id lets findAlternativeDrafts call equals on it without a null check.
        if (workingDraftId == null)
            workingDraftId = "";
        
        ArrayList<PersonalDraft> drafts = new ArrayList<PersonalDraft>();
        
        /*
         * Only drafts aimed at the same target as the new entry are matched:
         * the edit target first, then the comment target, then the email
         * reply target.
         */
        AlternativeDraftMatcher matcher;
        if (editTarget != null)
            matcher = new EditTargetMatcher(editTarget);
        else if (commentTarget != null)
            matcher = new CommentTargetMatcher(commentTarget);
        else if (emailReplyTarget != null)
            matcher = new EmailReplyTargetMatcher(emailReplyTarget);
        else
            matcher = null;
        
        // Target matches come first in the result, followed by page-name matches.
        if (matcher != null)
            findAlternativeDrafts(allDrafts.iterator(), drafts, workingDraftId, matcher);
        
        // A fresh iterator is used, and drafts taken by the target pass are already removed from
        // allDrafts. A draft sharing both the edit target and a page name is therefore listed
        // once, in the first group.
        if (pageNames != null)
            findAlternativeDrafts(allDrafts.iterator(), drafts, workingDraftId, new PageNameStatesMatcher(pageNames));
        
        return drafts;
    }
    
    /**
     * Consumes the given iterator to the end and removes each match from the underlying list, so
     * that list must support removal. The working draft itself is never picked.
     */
    private static final void findAlternativeDrafts(Iterator<? extends PersonalDraft> draftIter, ArrayList<PersonalDraft> drafts, String workingDraftId, AlternativeDraftMatcher matcher)
    {
        while (draftIter.hasNext())
        {
            PersonalDraft d = draftIter.next();
            // The working draft is rejected before the matcher runs.
            if (!workingDraftId.equals(d.getID()) && matcher.matches(d))
            {
                drafts.add(d);
                draftIter.remove();
            }
        }
    }
    
    private static final class EditTargetMatcher extends TargetMatcher implements AlternativeDraftMatcher
    {
        private EditTargetMatcher(TractionId editTarget)
        {
            super(editTarget);
        }
        
        public final boolean matches(PersonalDraft draft)
        {
            // A draft with a different or missing edit target is not matched.
            return id.equals(draft.getEditTarget());
        }
    }
    
    private static final class CommentTargetMatcher extends TargetMatcher implements AlternativeDraftMatcher
    {
        private CommentTargetMatcher(TractionId commentTarget)
        {
            super(commentTarget);
        }
        
        public final boolean matches(PersonalDraft draft)
        {
            return id.equals(draft.getCommentTarget());
        }
    }
    
    /**
     * Subclasses only supply matches; id is never null because getAlternativeDrafts builds a
     * target matcher only for a non-null target.
     */
    private static abstract class TargetMatcher implements AlternativeDraftMatcher
    {
        protected final TractionId id;
        
        protected TargetMatcher(TractionId id)
        {
            this.id = id;
        }
    }
    
    private static final class EmailReplyTargetMatcher extends TargetMatcher implements AlternativeDraftMatcher
    {
        private EmailReplyTargetMatcher(TractionId emailReplyTarget)
        {
            super(emailReplyTarget);
        }
        
        public final boolean matches(PersonalDraft draft)
        {
            return id.equals(draft.getEmailReplyTarget());
        }
    }
    
    private static final class PageNameStatesMatcher implements AlternativeDraftMatcher
    {
        private final List<PageNameState> pageNames;
        
        private PageNameStatesMatcher(List<PageNameState> pageNames)
        {
            this.pageNames = pageNames;
        }
        
        /**
         * Any one shared page name is enough.
         */
        public final boolean matches(PersonalDraft draft)
        {
            return haveSomeSamePageNames(pageNames, draft);
        }
    }
    
}
