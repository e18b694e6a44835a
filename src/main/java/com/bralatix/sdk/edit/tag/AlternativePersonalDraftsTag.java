package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SequencedSet;
import java.util.function.Predicate;

/**
 * Tag that represents a collection of other personal drafts. This can be used 
 * when editing a new entry to list other new entries that have the same target 
 * (e.g. the entry being edited, the entry we're replying to, etc...). The user
 * can then delete those alternative versions by selecting them from the given 
 * list.
 * 
 */
public class AlternativePersonalDraftsTag extends PersonalDraftsTag
{
	/**
	 * This variable provides a specific, custom message that should be used 
	 * by this tag. The message can depend on the type of personal draft that 
	 * we're going to edit. Because we don't know the type before the draft is 
	 * in the scope, the UI writers couldn't use the ATTR_MESSAGE at tag level.
	 */
	public static final String VAR_ALTERNATIVE_DRAFTS_MESSAGE = "alternativedrafts.message";

	/** Used to filter out given drafts based on their related targets. */
	private abstract static class TargetMatcher implements Predicate<PersonalDraft>
	{
		protected final TractionId id;

		protected TargetMatcher(TractionId id)
		{
			this.id = id;
		}
	}

	/** Filter drafts based on their target entry (for edits). */
	private static final class EditTargetMatcher extends TargetMatcher
	{
		private EditTargetMatcher(TractionId editTarget)
		{
			super(editTarget);
		}

		@Override
		public final boolean test(PersonalDraft draft)
		{
			return this.id.equals(draft.getEditTargetId());
		}
	}

	/** Filter drafts based on their target entry (for comments). */
	private static final class CommentTargetMatcher extends TargetMatcher
	{
		private CommentTargetMatcher(TractionId commentTarget)
		{
			super(commentTarget);
		}

		@Override
		public final boolean test(PersonalDraft draft)
		{
			return this.id.equals(draft.getCommentTargetId());
		}
	}

	/** Filter drafts based on their target entry (for email replies). */
	private static final class EmailReplyTargetMatcher extends TargetMatcher
	{
		private EmailReplyTargetMatcher(TractionId emailReplyTarget)
		{
			super(emailReplyTarget);
		}

		@Override
		public final boolean test(PersonalDraft draft)
		{
			SequencedSet<? extends TractionId> targets = draft.getEmailReplyTargetIds();
			if(targets == null)
				// Messed up data. But not our problem...
				return false;

			// A draft matches when any of its email reply targets equals this id, not just the
			// first.
			if(targets.contains(this.id))
				return true;

			return false;
		}
	}

	/** Filter drafts based on their related page name changes. Any intersection makes them match. */
	private static final class PageNameStatesMatcher implements Predicate<PersonalDraft>
	{
		private final Collection<PageNameState> pageNames;

		private PageNameStatesMatcher(Collection<PageNameState> pageNames)
		{
			this.pageNames = pageNames;
		}

		@Override
		public final boolean test(PersonalDraft draft)
		{
			return haveSomeSamePageNames(this.pageNames, draft);
		}
	}

	/** Get the edit target id from the NewNormalContentEntry or the EditFormData (if available) */
	protected static final TractionId getEditTarget(NewContentEntry ne, EditFormData data)
	{
		// A NewEdit always wins over the form data, even when its id is null.
		if(ne instanceof NewEdit edit)
			return edit.getTractionId();

		if(data != null)
			return data.editId;

		return null;
	}

	/** Get the comment target id from the NewContentEntry or the EditFormData (if available) */
	protected static final TractionId getCommentTarget(NewContentEntry ne, EditFormData data)
	{
		TractionId id = null;

		// Unlike the other getters, a null comment target on the entry still falls back to the
		// form data.
		if(ne instanceof NewEntry entry)
			id = entry.getCommentTargetId();

		if(id == null)
			id = (data != null) ? data.commentTargetId : null;

		return id;
	}

	/** Get the email reply target id from the NewContentEntry or the EditFormData (if available) */
	protected static final TractionId getEmailReplyTarget(NewContentEntry ne, EditFormData data)
	{
		if(ne instanceof MailReply reply)
			return reply.getFirstTargetId();

		if(data != null)
			return data.emailReplyTargetId;

		return null;
	}

	/** Get the relevant PageNameState list from the NewContentEntry or the EditFormData (if available) */
	protected static final List<PageNameState> getPageNameStates(NewContentEntry ne, EditFormData data)
	{
		List<PageNameState> nameStates = null;
		// The entry's link-by-names flag takes precedence; the form data is only used when the
		// entry is null or does not link by names.
		if(ne != null && ne.getLinkByNames())
			nameStates = ne.getPageNameStates();
		else if(data != null && data.linkByNames != null && data.linkByNames)
			nameStates = data.nameStates;

		// For comparison, we don't care about the removed name states
		if(nameStates != null)
			nameStates.removeIf(nameState -> nameState.removed);

		return nameStates;
	}

	/** In case the NewNormalContentEntry is working on an existing draft, we need to filter out the draft. */
	protected static final String getWorkingDraftID(NewNormalContentEntry ne, EditFormData data)
	{
		if(ne != null)
			return ne.getPersonalDraftId();

		if(data != null)
			return data.workingDraftId;

		return null;
	}

	/** Compare PageNameState collections, to see if they have some name states that are the same */
	protected static final boolean haveSomeSamePageNames(Collection<PageNameState> nameStates, PersonalDraft draft)
	{
		// Returns false when either collection is empty; the cost is the product of both sizes.
		for(PageNameState nameState : nameStates)
		{
			for(PageNameState draftNameState : draft.getPageNameStates())
			{
				if(nameState.isSameNameState(draftNameState))
					return true;
			}
		}

		return false;
	}

	/**
	 * Extract the list of alternative (i.e. similar) drafts for the given content targets.
	 * Note that this will remove the matching drafts from the given draft iterator, to ensure that they'll
	 * only be part of one of the returned sets.
	 */
	public static final List<PersonalDraft> getAlternativeDrafts(Iterable<? extends PersonalDraft> allDrafts,
			TractionId editTarget, TractionId commentTarget, TractionId emailReplyTarget,
			Collection<PageNameState> pageNames, String workingDraftId)
	{
		// A null working draft id becomes the empty string so the equals check in
		// findAlternativeDrafts never has to handle null; drafts whose id equals the empty string
		// are then skipped.
		if(workingDraftId == null)
			workingDraftId = "";

		ArrayList<PersonalDraft> drafts = new ArrayList<>();

		Iterator<? extends PersonalDraft> draftIter = allDrafts.iterator();

		Predicate<? super PersonalDraft> matcher;
		// Only one target matcher is used, picked in order edit, comment, email reply; a comment
		// target is ignored whenever an edit target is present.
		if(editTarget != null)
			matcher = new EditTargetMatcher(editTarget);
		else if(commentTarget != null)
			matcher = new CommentTargetMatcher(commentTarget);
		else if(emailReplyTarget != null)
			matcher = new EmailReplyTargetMatcher(emailReplyTarget);
		else
			matcher = null;

		// Matching drafts are removed from the iterator, so the page name pass below will not add
		// them a second time.
		if(matcher != null)
			findAlternativeDrafts(draftIter, drafts, workingDraftId, matcher);

		// The link by names provides potential similar draft entries
		if(pageNames != null)
			findAlternativeDrafts(allDrafts.iterator(), drafts, workingDraftId, new PageNameStatesMatcher(pageNames));

		return drafts;
	}

	/**
	 * Add all drafts that match the matchers to the resulting ArrayList.
	 * @param draftIter	The Iterator to pick drafts from. Note that we remove the draft once it has been added
	 * to our result, so that it can't appear twice or in drafts from another matcher.
	 * @param drafts The resulting ArrayList with the alternative drafts.
	 * @param workingDraftId The personal draft id of the current working draft. This one has to be
	 * excluded from the matching results.
	 * @param matcher	Matcher for all targets that identify this draft as an alternative for the current edit.
	 */
	private static final void findAlternativeDrafts(Iterator<? extends PersonalDraft> draftIter,
			ArrayList<PersonalDraft> drafts, String workingDraftId, Predicate<? super PersonalDraft> matcher)
	{
		while(draftIter.hasNext())
		{
			PersonalDraft d = draftIter.next();
			// The working draft is skipped before matching, so it is never added or removed from
			// the source.
			if(!workingDraftId.equals(d.getId()))
			{
				if(matcher.test(d))
				{
					drafts.add(d);
					// for efficiency, we only handle a draft once
					draftIter.remove();
				}
			}
		}
	}

	public AlternativePersonalDraftsTag(Configuration config)
	{
		super(config);
	}

	/**
	 * Filter an incoming list of personal drafts based on the targets of the edit:
	 * - the comment target
	 * - the edit target
	 * - the email reply targets
	 * - any drafts that reference the same page name change
	 */
	@Override
	protected List<? extends PersonalDraft> getDrafts(Scope scope)
	{
		NewNormalContentEntry newEntry = scope.getCurrent(NewNormalContentEntry.class);
		EditFormData data = scope.getCurrent(EditFormData.class);

		// Without a current entry, form data is rebuilt from the request context, replacing any
		// EditFormData found in the scope.
		if(newEntry == null)
		{
			data = new EditFormData(scope.getContext());
		}

		// The drafts from the superclass must support Iterator.remove, since matching drafts are
		// removed while iterating.
		Iterable<? extends PersonalDraft> allDrafts = super.getDrafts(scope);
		TractionId editTarget = getEditTarget(newEntry, data);
		TractionId commentTarget = getCommentTarget(newEntry, data);
		TractionId emailReplyTarget = getEmailReplyTarget(newEntry, data);
		Collection<PageNameState> pageNames = getPageNameStates(newEntry, data);
		String workingDraftID = getWorkingDraftID(newEntry, data);
		return getAlternativeDrafts(allDrafts, editTarget, commentTarget, emailReplyTarget, pageNames, workingDraftID);
	}
}
