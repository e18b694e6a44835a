package com.bralatix.sdk.edit.tag;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Lists personal drafts other than the working one that target the same edit, comment or email
 * reply, or share a page name with it.
 */
public class AlternativePersonalDraftsTag extends PersonalDraftsTag {
	public static final String VAR_ALTERNATIVE_DRAFTS_MESSAGE = "alternativedrafts.message";

	/*
	 * TODO Improve accuracy of matching by comparing text of each page name to search. Will also require avoiding
	 * removed ones.
	 * 
	 * TODO Improve accuracy of matching by separating out sections, properties (including labels), etc., and comparing
	 * them separately so that we don't match drafts that don't actually have any conflicting edits.
	 */

	private static abstract class TargetMatcher implements Predicate<PersonalDraft> {
		protected final TractionId id;

		protected TargetMatcher(TractionId id) {
			this.id = id;
		}
	}

	private final static class EditTargetMatcher extends TargetMatcher {
		private EditTargetMatcher(TractionId id) {
			super(id);
		}

		@Override
		public final boolean test(PersonalDraft d) {
			return this.id.equals(d.getEditTargetId());
		}
	}

	private final static class CommentTargetMatcher extends TargetMatcher {
		private CommentTargetMatcher(TractionId id) {
			super(id);
		}

		@Override
		public final boolean test(PersonalDraft d) {
			return this.id.equals(d.getCommentTargetId());
		}
	}

	private final static class EmailReplyTargetMatcher extends TargetMatcher {
		private EmailReplyTargetMatcher(TractionId id) {
			super(id);
		}

		/**
		 * Drafts with no email reply targets never match.
		 */
		@Override
		public final boolean test(PersonalDraft d) {
			Set<TractionId> targetIDs = d.getEmailReplyTargetIds();
			if (targetIDs == null)
				return false;
			return targetIDs.contains(this.id) ? true : false;
		}
	}

	private final static class PageNameStatesMatcher implements Predicate<PersonalDraft> {
		private final List<PageNameState> pageNames;

		private PageNameStatesMatcher(List<PageNameState> pageNames) {
			this.pageNames = pageNames;
		}

		@Override
		public final boolean test(PersonalDraft d) {
			return haveSomeSamePageNames(this.pageNames, d);
		}
	}

	protected final static TractionId getEditTarget(NewContentEntry ne, EditFormData formData) {
		if (ne instanceof NewEdit) { // most up to date
			final NewEdit edit = (NewEdit) ne;
			return edit.getTractionId();
		}

		if (formData != null) // oldest extant edit data, only good to set of initial form.
			return formData.editId;

		return null;
	}

	protected final static TractionId getCommentTarget(NewContentEntry ne, EditFormData formData) {
		TractionId commentId = null;

		// Unlike the edit and email targets, a null comment target on the entry still falls back
		// to the form data.
		if (ne instanceof NewEntry) {
			// most up to date
			final NewEntry entry = (NewEntry) ne;
			commentId = entry.getCommentTargetId();
		}

		if (commentId == null) {
			if (formData != null) { // oldest extant edit data, only good to
									// set of initial form.
				commentId = formData.commentId;
			}
		}

		return commentId;
	}
	
	protected final static TractionId getEmailReplyTarget(NewContentEntry ne, EditFormData formData) {
		if (ne instanceof MailReply) { // most up to date
			final MailReply edit = (MailReply) ne;
			// Only the first target id of a mail reply is used for matching.
			return edit.getTargetIds()[0];
		}

		if (formData != null) // oldest extant edit data, only good to set of initial form.
			return formData.emailReplyTargetId;

		return null;
	}

	protected final static List<PageNameState> getPageNameStates(NewContentEntry ne, EditFormData formData) {
		List<PageNameState> pageNames = null;

		// Most up-to-date.
		if (ne != null && ne.getLinkByNames())
			pageNames = ne.getPageNameStates();

		// Oldest extant edit data, only good to set of initial form.
		else if (formData != null && formData.linkByNames != null && formData.linkByNames)
			pageNames = formData.nameStates;

		if (pageNames != null) {
			// Removes entries flagged removed from the list in place, so the caller's own list on
			// the entry or form data is modified too.
			pageNames.removeIf( pns -> pns.removed );
		}

		return pageNames;
	}

	protected final static String getWorkingDraftID(NewContentEntry ne, EditFormData formData) {
		if (ne != null)
			return ne.getDraftID();

		if (formData != null)
			return formData.workingDraftId;

		return null;
	}

	/**
	 * An empty pageNames list never matches.
	 */
	protected final static boolean haveSomeSamePageNames(List<PageNameState> pageNames, PersonalDraft d) {
		for (PageNameState pns : pageNames) {
			for (PageNameState dpns : d.getPageNameStates()) {
				if (pns.isSameNameState(dpns))
					return true;
			}
		}

		return false;
	}

	public final static List<PersonalDraft> getAlternativeDrafts(Iterable<? extends PersonalDraft> allDrafts,
			TractionId editTarget, TractionId commentTarget, TractionId emailReplyTarget, // can be null
			List<PageNameState> pageNames, // can be null
			String workingDraftId) // can be null
	{
		// An empty id lets equals run without a null check; every draft is then compared normally.
		if (workingDraftId == null)
			workingDraftId = "";

		ArrayList<PersonalDraft> drafts = new ArrayList<PersonalDraft>();
		Iterator<? extends PersonalDraft> draftIter = allDrafts.iterator();

		// Try id comparisons first.
		Predicate<? super PersonalDraft> matcher = null;
		// Only one id matcher is used, in the order edit, comment, email reply; a lower-priority
		// target is ignored when a higher one is set.
		if (editTarget != null)
			matcher = new EditTargetMatcher(editTarget);
		else if (commentTarget != null)
			matcher = new CommentTargetMatcher(commentTarget);
		else if (emailReplyTarget != null)
			matcher = new EmailReplyTargetMatcher(emailReplyTarget);
		if (matcher != null)
			findAlternativeDrafts(draftIter, drafts, workingDraftId, matcher);

		// Find all matching by page names.
		if (pageNames != null) 			
			findAlternativeDrafts(allDrafts.iterator(), drafts, workingDraftId, new PageNameStatesMatcher(pageNames));
		
		return drafts;
	}

	/**
	 * Skips the working draft and moves each match from the iterator into drafts, removing it from
	 * the source so a later pass over the same collection cannot add it again.
	 */
	private final static void findAlternativeDrafts(Iterator<? extends PersonalDraft> draftIter,
			ArrayList<PersonalDraft> drafts, String workingDraftId, Predicate<? super PersonalDraft> matcher) {
		PersonalDraft d;
		while (draftIter.hasNext()) {
			d = draftIter.next();
			if (!workingDraftId.equals(d.getId())) {
				if (matcher.test(d)) {
					drafts.add(d);
					// Requires allDrafts to support removal; the page-name pass relies on this to
					// avoid listing a draft twice.
					draftIter.remove(); // ensures no duplicates
				}
			}
		}
	}

	@Override
	protected List<? extends PersonalDraft> getDrafts(Scope scope) {
		// Get the current edit object.
		final NewContentEntry ne = scope.getCurrent(NewContentEntry.class);
		EditFormData formData = scope.getCurrent(EditFormData.class);
		// Without a current entry the form data is rebuilt from the context, replacing any form
		// data already in scope.
		if (ne == null)
			formData = new EditFormData(scope.getContext());

		final Iterable<? extends PersonalDraft> allDrafts = super.getDrafts(scope);
		final TractionId editTarget = getEditTarget(ne, formData);
		final TractionId commentTarget = getCommentTarget(ne, formData);
		final TractionId emailReplyTarget = getEmailReplyTarget(ne, formData);
		final List<PageNameState> pageNames = getPageNameStates(ne, formData);
		final String workingDraftID = getWorkingDraftID(ne, formData);

		return getAlternativeDrafts(allDrafts, editTarget, commentTarget, emailReplyTarget, pageNames, workingDraftID);
	}
}
