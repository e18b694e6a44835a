/*
 * Loops over the current user's personal drafts. getValues yields nothing unless the security
 * manager's checkPersonalDraftQ check passes. Otherwise it fetches the drafts through getDrafts
 * and orders them with getComparator via the shared static getSortedDrafts. On each pass,
 * modifyScope makes the draft the scope's current PersonalDraft and sets three variables: draft,
 * its last-modified value, and a single target id.
 */
package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SequencedSet;

/**
 * Loops over the content of the current user's drafts.
 */
public class PersonalDraftsTag extends SimpleIteratorLoopTag<PersonalDraft>
{

    /*----------------------------------------------------------- Variables */

    private static final String VAR_DRAFT = "draft";

    private static final String VAR_LAST_MODIFIED = "draft.lastmodified";

    private static final String VAR_TARGETID = "draft.targetid";

    public static final String ATTR_SORT = "sort";

    /*------------------------------------------------------------- Methods */

    @SuppressWarnings("unchecked")
    public static final Iterable<? extends PersonalDraft> getSortedDrafts(Iterable<? extends PersonalDraft> drafts, Comparator<? super PersonalDraft> comparator)
    {
        // A null comparator leaves the drafts in the order they came in and returns them
        // untouched.
        if (comparator != null)
        {
            // A List is sorted in place, so the very object passed in is reordered and then
            // returned.
            if (drafts instanceof List)
            {
                ((List<PersonalDraft>) drafts).sort(comparator);
            }

            else
            {
                // Any other Iterable is copied into a new list first, so the source is left
                // unchanged and the sorted copy is returned.
                List<PersonalDraft> sorted = new ArrayList<PersonalDraft>();
                Iterables.addAll(sorted, drafts);
                sorted.sort(comparator);
                drafts = sorted;
            }
        }

        return drafts;
    }

    /**
     * @param config
     *            configuration data for the tag.
     */
    public PersonalDraftsTag(Configuration config)
    {
        super(config);
    }

    /**
     * @see com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag#getValues(com.bralatix.sdk.sdl.Scope,
     *      com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected final Iterable<? extends PersonalDraft> getValues(Scope scope, Scope loopScope)
    {
        // they don't have the DraftQ, so they can't
        // have any drafts!
        if (!scope.getContext().getSecurityManager().checkPersonalDraftQ())
        {
            // An empty list makes the loop body run zero times without touching the user's drafts.
            return ImmutableList.of();
        }

        return getSortedDrafts(getDrafts(scope), getComparator(scope));
    }

    /**
     * @see com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag#modifyScope(com.bralatix.sdk.sdl.Scope,
     *      java.lang.Iterable, java.lang.Object, int)
     */
    @Override
    protected void modifyScope(Scope scope, Iterable<? extends PersonalDraft> original, PersonalDraft current, int count)
    {
        scope.setCurrent(PersonalDraft.class, current);

        classicModifyScope(scope, current);
    }

    /**
     * Subclasses can override this to change the order; returning null keeps the order of
     * getDrafts.
     */
    protected Comparator<PersonalDraft> getComparator(Scope scope)
    {
        return PersonalDraft.DESCENDING_CHRONOLOGICAL_DATE_TIME_ORDERING;
    }

    /**
     * Subclasses can override this to loop over a different set of drafts.
     */
    protected Iterable<? extends PersonalDraft> getDrafts(Scope scope)
    {
        return scope.getContext().getPersonal().getPersonalDrafts().getDrafts(false);
    }

    private final void classicModifyScope(Scope scope, PersonalDraft current)
    {
        // the target is the edit target, else the comment target, else the first email reply target
        scope.setVariable(VAR_LAST_MODIFIED, current.lastModified());
        // Stays null when the draft has no edit target, no comment target and no email reply
        // target.
        TractionId target = null;
        TractionId editTargetId = current.getEditTargetId();
        if (editTargetId != null)
        {
            target  = editTargetId;
        }
        else
        {
            TractionId commentTargetId = current.getCommentTargetId();
            if (commentTargetId != null)
            {
                target = commentTargetId;
            }
            else
            {
                // Reached only when both the edit and comment targets are null, for example for a
                // draft that only replies to an email.
                SequencedSet<? extends TractionId> targets = current.getEmailReplyTargetIds();
                if (targets != null && !targets.isEmpty())
                {
                    // An empty set is skipped, since getFirst on an empty
                    // SequencedSet throws NoSuchElementException.
                    target = targets.getFirst();
                }
            }
        }
        // Set on every iteration, holding null when no target was found above.
        scope.setVariable(VAR_TARGETID, target);
        scope.setVariable(VAR_DRAFT, current);
    }

}
