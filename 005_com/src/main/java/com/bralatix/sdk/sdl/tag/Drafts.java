package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates over the current list of PersonalDraft objects for the current user.
 * This is a set defined at the time this tag is evaluated, based on the current
 * user at the time.
 */
public class Drafts extends LoopTag {
    public Drafts(Configuration config) {
        super(config);
    }


    /**
     * The current draft being evaluated during each iteration of the loop.
     * Available within the loop. Is of type PersonalDraft.
     */
    private static final String VAR_PERSONAL_DRAFT = "current.PersonalDraft";
    
    /**
     * The current draft being evaluated during each iteration of the loop,
     * in old Entry style. Available within the loop. Is of type PersonalDraft.
     */
    private static final String VAR_DRAFT = "draft";
    
    /**
     * Last modified Date on entry and in old Entry style.
     */
    private static final String VAR_LAST_MODIFIED = "draft.lastmodified";
    
    /**
     * Target Entry ID displayed in old Entry style.
     */
    private static final String VAR_TARGETID = "draft.targetid";

    /**
     * Allows selecting different types of personal drafts.
     */
    public static final String ATTR_LIST_MODE = "listmode";

    /**
     * Lists all drafts.
     * 
     * @see getDraftList(Scope)
     */
    public static final String LIST_MODE_ALL = "all";

    /**
     * Lists auto drafts.
     * 
     * @see PersonalDraft#isAutoSave()
     */
    public static final String LIST_MODE_AUTO = "auto";

    /**
     * Lists manual drafts.
     * 
     * @see PersonalDraft#isAutoSave()
     */
    public static final String LIST_MODE_MANUAL = "manual";
    
    /**
     * Configuration attribute for sorting order.
     * Not all values may work with all sorting implementations.
     * See specific getComparator() implementations for details.
     * 
     * @see getComparator(Scope)
     */
    public static final String ATTR_SORT = "sort";
    
    /**
     * Sets up an iteration over any draft type that the current logged in
     * user happens to have available.  The iteration happens through a
     * sorted list of PersonalDraft objects. The order of the list
     * is provided by the comparator returned by {@link #getComparator(Scope)}.
     *
     * This tag iterates over PersonalDraft objects but also provides
     * information in the old Entry draft style.
     * 
     * @see getDraftList(Scope)
     * @param scope sets current PersonalDraft object to VAR_PERSONAL_DRAFT
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {

        // A child scope is created so the loop variables set below do not leak into the enclosing
        // scope.
        scope = scope.create(this);
        
        // get the list of drafts
        List<? extends PersonalDraft> drafts = getDrafts(scope);
        
        // get the comparator to use for sorting.
        Comparator<PersonalDraft> comparator = getComparator(scope);
        
        
        // sort if possible
        if(comparator != null) {
            // Sorting happens in place on the returned list, so getDraftList must return a
            // modifiable list when a comparator is used.
            java.util.Collections.sort(drafts, comparator);
        }
        
        // get the iterator for the drafts
        Iterator<? extends PersonalDraft> iter = drafts.iterator();

        // The counter counts drafts examined and is passed to evalNones so the none branch runs
        // when nothing was shown.
        int loopcounter = 0;

        // Skipping is applied to the iterator before the loop, so skipped drafts are never counted
        // or evaluated.
        applySkipAttribute(scope, iter);
        
        int max = getMaxAttribute(scope);
        
        while (iter.hasNext()) {

            // get the next draft
            PersonalDraft draft = iter.next();
            
            // The counter is incremented before the limit check, so the draft that hits the
            // maximum is read from the iterator but not evaluated.
            if (!shouldContinueLoop(loopcounter++, iter, scope, max)) {
                break;
            }
            
            // Both the new PersonalDraft variable and the old Entry style variables are set for
            // every iteration, so templates of either style keep working.
            setCurrentPersonalDraft(scope, draft);
            classicModifyScope(scope, draft);
            
            evalChildren(scope, out);
        }

        evalNones(loopcounter, scope, out);

    }

    public final static void setCurrentPersonalDraft(Scope scope, PersonalDraft draft) {
        scope.setVariable(Drafts.VAR_PERSONAL_DRAFT, draft);
    }
    
    /**
     * Static method to get the PersonalDraft object currently in scope.
     * 
     * @return current PersonalDraft or null
     */
    public final static PersonalDraft getCurrentPersonalDraft(Scope scope) {

        return (PersonalDraft) scope.getVariable(VAR_PERSONAL_DRAFT);
    
    }
    
    /**
     * Gets the raw draft list to present for this tag.
     * Returns an empty list if the configuration doesn't allow for
     * personal drafts.
     * 
     * @return list of drafts to display
     * @see PersonalDrafts#getDrafts()
     * @see SecurityManager#checkPersonalDraftQ()
     */
    private final List<? extends PersonalDraft> getDrafts(Scope scope) {

        // if the config disallows personal draft support, don't present a list
        if (!scope.getContext().getSecurityManager().checkPersonalDraftQ()) {
            // A fresh list is returned because the caller may sort it in place.
            return new ArrayList<PersonalDraft>();
        }
        
        return getDraftList(scope);
        
    }
    
    /**
     * Extension point for alternative draft list providers.
     * 
     * @param scope to check for lists of drafts from the current session
     * @return list of drafts
     * @see PersonalDrafts#getDrafts()
     */
    protected List<? extends PersonalDraft> getDraftList(Scope scope) {
        
        // need to get from the current session
        List<? extends PersonalDraft> allDrafts = scope.getContext().getPersonal().getPersonalDrafts().getDrafts();
        
        // see which drafts are requested - all drafts or only a certain type?
        String mode = getAttributeValue(ATTR_LIST_MODE, scope, LIST_MODE_ALL);
        // Any mode other than auto or manual, including an unknown value, lists all drafts.
        if (!LIST_MODE_AUTO.equals(mode) && !LIST_MODE_MANUAL.equals(mode)) {
            return allDrafts;
        }
        
        ArrayList<PersonalDraft> someDrafts = new ArrayList<PersonalDraft>();
        
        // only save what is desired
        boolean wantAuto = LIST_MODE_AUTO.equals(mode);
        
        for (PersonalDraft d : allDrafts) {
            // Comparing the wanted flag with isAutoSave keeps auto drafts for auto mode and manual
            // drafts for manual mode in one test.
            if (wantAuto == d.isAutoSave()) {
                someDrafts.add(d);
            }
        }
        
        return someDrafts;
        
    }
    
    
    /**
     * Extension point for variations in the comparators used
     * to provide sort order. Subclasses can provide alternative
     * sort orders by overriding it.
     * <p>
     * Return null here if the list should not be sorted at all.
     * <p>
     * By default, this is {@link PersonalDraft#DESCENDING_CHRONOLOGICAL_DATE_TIME_ORDERING}.
     * 
     * @param scope source is the environment, if any settings are needed
     * @see PersonalDraft#DESCENDING_CHRONOLOGICAL_DATE_TIME_ORDERING
     * @return comparator used for sorting
     */
    protected Comparator<PersonalDraft> getComparator(Scope scope) {
        return PersonalDraft.DESCENDING_CHRONOLOGICAL_DATE_TIME_ORDERING;        
    }
    
    
    /**
     * Update the scope based on information available in the PersonalDraft.
     * This will puts the data into VAR_LAST_MODIFIED, VAR_TARGETID, and VAR_DRAFT.
     * @param scope to apply variables to
     * @param draft info
     */
    private final void classicModifyScope(Scope scope, PersonalDraft draft) {
        
        // apply date based on old style
        scope.setVariable(VAR_LAST_MODIFIED, draft.lastModified());
        
        // get the target for old style
        TractionId target = null;
        
        // The target is chosen by precedence: edit target, then comment target, then email reply
        // target; if none is set the variable is null.
        TractionId editTarget = draft.getEditTarget();
        if(editTarget != null) {
            target = editTarget;
        }
        else {
            TractionId commentTarget = draft.getCommentTarget();
            if(commentTarget != null) {
                target = commentTarget;
            }
            else {
                TractionId emailReplyTarget = draft.getEmailReplyTarget();
                if(emailReplyTarget != null) {
                    target = emailReplyTarget;
                }
            }
        }

        // store the target and the draft in scope
        scope.setVariable(VAR_TARGETID, target);
        scope.setVariable(VAR_DRAFT, draft);

    }
         
}
