/*
 * Loops over the current user's personal drafts so that a template body can run once per draft.
 * getValues checks draft permission first, then fetches the drafts, filters them by the listmode
 * attribute and sorts them. The default sort is newest-first. For each iteration, modifyScope
 * publishes the draft in the scope under several variable names: the current draft, the draft
 * itself, its last-modified time and a single target id.
 */
package com.bralatix.sdk.sdl.tag;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class PersonalDraftsTag extends SimpleIteratorLoopTag<PersonalDraft> {

	private static final String VAR_PERSONAL_DRAFT = "current." + PersonalDraft.class.getSimpleName();
	private static final String VAR_DRAFT = "draft";
	private static final String VAR_LAST_MODIFIED = "draft.lastmodified";
	private static final String VAR_TARGETID = "draft.targetid";

	public static final String ATTR_LIST_MODE = "listmode";
	public static final String LIST_MODE_ALL = "all";
	public static final String LIST_MODE_AUTO = "auto";
	public static final String LIST_MODE_MANUAL = "manual";
	public static final String ATTR_SORT = "sort";

	/**
	 * Sorts a List argument in place, so the caller's list is reordered. Any other Iterable is
	 * copied into a new ArrayList, which is sorted and returned. A null comparator returns the
	 * input unchanged.
	 */
	public static final Iterable<? extends PersonalDraft> getSortedDrafts (
			Iterable<? extends PersonalDraft> drafts,
			Comparator<? super PersonalDraft> comparator) {
		if (comparator != null) {
			if (drafts instanceof List) {
				((List<PersonalDraft>)drafts).sort(comparator);
			} else {
				List<PersonalDraft> list = new ArrayList<PersonalDraft>();
				Iterables.<PersonalDraft>addAll(list, drafts);
				list.sort(comparator);
				drafts = list;
			}
		}
		return drafts;
	}

	public static final void setCurrentPersonalDraft (Scope scope, PersonalDraft draft) {
		scope.setVariable(VAR_PERSONAL_DRAFT, draft);
	}

	public static final PersonalDraft getCurrentPersonalDraft (Scope scope) {
		return scope.getVariable(VAR_PERSONAL_DRAFT, PersonalDraft.class);
	}

	@Override
	protected final Iterable<? extends PersonalDraft> getValues (Scope scope) {
		// Without permission an empty list is returned, so the loop body runs zero times.
		if (!scope.getContext().getSecurityManager().checkPersonalDraftQ()) {
			return ImmutableList.<PersonalDraft>of();
		}
		return getSortedDrafts(getDrafts(scope), getComparator(scope));
	}

	@Override
	protected void modifyScope (Scope scope, Iterable<? extends PersonalDraft> drafts, PersonalDraft draft, int loopCounter) {
		setCurrentPersonalDraft(scope, draft);
		classicModifyScope(scope, draft);
	}

	protected Comparator<PersonalDraft> getComparator (Scope scope) {
		return PersonalDraft.DESCENDING_CHRONOLOGICAL_DATE_TIME_ORDERING;
	}

	protected Iterable<? extends PersonalDraft> getDrafts (Scope scope) {
		Iterable<? extends PersonalDraft> allDrafts = scope.getContext().getPersonal().getPersonalDrafts().getDrafts(false);
		// The attribute defaults to "all". Any value other than "auto" or "manual" leaves the list
		// unfiltered.
		String mode = getAttributeValue(ATTR_LIST_MODE, scope, LIST_MODE_ALL);
		if (LIST_MODE_AUTO.equals(mode) || LIST_MODE_MANUAL.equals(mode)) {
			boolean wantAuto = LIST_MODE_AUTO.equals(mode);
			// The filter is a lazy view. For example, listmode="manual" makes wantAuto false, so
			// only drafts whose isAutoSave() is false are kept.
			return Iterables.filter(allDrafts, d -> wantAuto == ((PersonalDraft)d).isAutoSave());
		} else {
			return allDrafts;
		}
	}

	private final void classicModifyScope (Scope scope, PersonalDraft draft) {
		scope.setVariable(VAR_LAST_MODIFIED, draft.lastModified());
		// The target is chosen in priority order: the edit target, then the comment target, then
		// an email reply target. It stays null when the draft has none of these.
		TractionId target = null;
		{
			TractionId editTarget = draft.getEditTarget();
			if (editTarget != null) {
				target = editTarget;
			} else {
				TractionId commentTarget = draft.getCommentTarget();
				if (commentTarget != null) {
					target = commentTarget;
				} else {
					Set<TractionId> emailReplyTargets = draft.getEmailReplyTargets();
					if (emailReplyTargets != null) {
						// This takes whichever element the set's iterator yields first.
						target = emailReplyTargets.iterator().next();
					}
				}
			}
		}
		scope.setVariable(VAR_TARGETID, target);
		scope.setVariable(VAR_DRAFT, draft);
	}

}
