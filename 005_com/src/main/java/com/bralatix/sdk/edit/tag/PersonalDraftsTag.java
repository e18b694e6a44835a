package com.bralatix.sdk.edit.tag;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Iterates over a list of personal drafts.
 * 
 * Optional attributes:
 * <ul>
 * <li><b>listmode</b> - will set which group of drafts are iterated over. Acceptable values are "all", "auto",
 * or "manual". "all" will iterate over all drafts. "auto" will iterate only over auto saved drafts. "manual" will
 * iterate only over manually saved drafts. This attribute defaults to "all".</li>
 * </ul>
 * 
 * Variables:
 * <ul>
 * <li>draft - set to the PersonalDraft object of the current iteration.
 * draft.lastmodified is the draft's last modification time.
 * draft.targetid corresponds, in order of priority, to a draft edit's target entry ID, a comment's parent entry
 * ID, or an email-generated entry ID to which the draft may be a reply.</li>
 * </ul>
 */
public class PersonalDraftsTag extends SimpleIteratorLoopTag<PersonalDraft>
{

    private static final String VAR_DRAFT = "draft";
    private static final String VAR_LAST_MODIFIED = "draft.lastmodified";
    private static final String VAR_TARGETID = "draft.targetid";

    public static final String ATTR_LIST_MODE = "listmode";
    public static final String LIST_MODE_ALL = "all";
    public static final String LIST_MODE_AUTO = "auto";
    public static final String LIST_MODE_MANUAL = "manual";
    public static final String ATTR_SORT = "sort";


    // Utility

    public static final Iterable<? extends PersonalDraft> getSortedDrafts(final Iterable<? extends PersonalDraft> items,
            Comparator<? super PersonalDraft> ordering)
    {
        if (ordering != null)
        {
            // A List input is sorted in place and returned itself, so the caller's list order
            // changes; any other Iterable is copied into a new sorted list. A null ordering
            // returns the items unchanged.
            if (items instanceof List<?>)
                ((List<PersonalDraft>) items).sort(ordering);
            else
            {
                List<PersonalDraft> list = new ArrayList<>();
                Iterables.addAll(list, items);
                list.sort(ordering);
                return list;
            }
        }
        return items;
    }

    public static final void setCurrentPersonalDraft(Scope scope, PersonalDraft draft)
    {
        scope.setCurrent(PersonalDraft.class, draft);
    }

    public static final PersonalDraft getCurrentPersonalDraft(Scope scope)
    {
        return scope.getCurrent(PersonalDraft.class);
    }

    @Override
    protected final Iterable<? extends PersonalDraft> getValues(Scope scope, Scope loopScope)
    {
        // Without the personal-draft permission the loop runs zero times instead of failing.
        if (!scope.getContext().getSecurityManager().checkPersonalDraftQ())
            return ImmutableList.of();

        return getSortedDrafts(getDrafts(scope), getComparator(scope));
    }

    @Override
    protected void modifyScope(Scope scope, Iterable<? extends PersonalDraft> items, PersonalDraft item, int idx)
    {
        setCurrentPersonalDraft(scope, item);
        classicModifyScope(scope, item);
    }

    // Property hooks for subclasses

    protected Comparator<PersonalDraft> getComparator(final Scope scope)
    {
        // Subclasses may override this; returning null skips sorting and keeps the store's order.
        return PersonalDraft.DESCENDING_CHRONOLOGICAL_DATE_TIME_ORDERING;
    }

    protected Iterable<? extends PersonalDraft> getDrafts(Scope scope)
    {
        Iterable<? extends PersonalDraft> items = scope.getContext().getPersonal().getPersonalDrafts().getDrafts(false);
        // Any listmode value other than "auto" or "manual", including a misspelled one, falls
        // through and lists all drafts.
        String mode = getAttributeValue(ATTR_LIST_MODE, scope, LIST_MODE_ALL);
        if (LIST_MODE_AUTO.equals(mode) || LIST_MODE_MANUAL.equals(mode))
        {
            final boolean wantAuto = LIST_MODE_AUTO.equals(mode);
            // "auto" keeps drafts where isAutoSave() is true, "manual" keeps those where it is
            // false.
            Predicate<PersonalDraft> predicate = item -> wantAuto == item.isAutoSave();
            // The filter is lazy, so each draft is tested when the view is iterated, after
            // getSortedDrafts copies it into a list.
            return Iterables.filter(items, predicate);
        }
        return items;
    }

    private final void classicModifyScope(Scope scope, PersonalDraft item)
    {
        scope.setVariable(VAR_LAST_MODIFIED, item.lastModified());

        // Priority is edit target, then comment parent, then one email reply target. If none is
        // set, draft.targetid is set to null.
        TractionId targetId = null;
        final TractionId editTargetId = item.getEditTargetId();
        if (editTargetId != null)
            targetId = editTargetId;
        else
        {
            final TractionId commentTargetId = item.getCommentTargetId();
            if (commentTargetId != null)
                targetId = commentTargetId;
            else
            {
                final Set<TractionId> replyIds = item.getEmailReplyTargetIds();
                // Only null is guarded here; an empty set would make next() throw
                // NoSuchElementException.
                if (replyIds != null)
                    targetId = replyIds.iterator().next();
            }
        }
        scope.setVariable(VAR_TARGETID, targetId);
        scope.setVariable(VAR_DRAFT, item);
    }
}
