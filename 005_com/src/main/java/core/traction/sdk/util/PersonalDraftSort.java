/*
 * Orders a user's personal drafts by how relevant they are to the page being viewed. Each scorer
 * maps a draft to an integer, and each scorer is wrapped by `ComparatorsUtil.scoringComparator`.
 * `getComparatorForViewRelevance` builds a scorer for each valid view context it receives: the
 * current entry, the current project, and a target user other than the viewer. It lists those
 * comparators in that order, then adds a date ordering, and hands the list to
 * `createCompositeComparator`. The entry and user scorers each own an `EntryLoadingData`, which
 * creates one minimal journal request on first use and reuses it for every entry or sub-thread
 * they load.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.sdl.tag.content.EntryPropertyUserSetTag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.tractionsoftware.commons.util.ComparatorsUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Helper class that allows for sorting of a collection of {@link PersonalDraft}
 * instances based on relevance to the current view and recency.
 *
 * @see PersonalDraft
 */
public final class PersonalDraftSort {
	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private PersonalDraftSort() {}
	
	///
	/// Scores drafts by relevance to the current entry:
	///
	/// Edit, comment or email reply to the current entry,
	/// or associated with it as goal or milestone          -> 100
	/// Edit, comment or email reply within its sub-thread  -> 075
	/// Otherwise the entry type's special score            (see getSpecialScore)
	///
	private abstract static class EntryRelevancePersonalDraftScorer implements ToIntFunction<PersonalDraft> {
		/**
		 * Checks the entry kind in the order goal, milestone, task or event, and the first match
		 * wins. Every subclass shares the 100/75 rules and differs only in `getSpecialScore`,
		 * which is reached when neither of those rules matches.
		 */
		private static final ToIntFunction<PersonalDraft> getInstance( final Entry entry ) {
			if ( entry.isGoal() )
				return new GoalEntryRelevancePersonalDraftScorer( entry );
			else if ( entry.isMilestone() )
				return new MilestoneEntryRelevancePersonalDraftScorer( entry );
			else if ( entry.isTask() || entry.isEvent() )
				return new TaskOrEventEntryRelevancePersonalDraftScorer( entry );
			else
				return new NormalEntryRelevancePersonalDraftScorer( entry );
		}

		protected final Entry entry;
		/**
		 * Each scorer instance has its own loading data, so its journal request is built once and
		 * then shared by every draft it scores.
		 */
		protected final EntryLoadingData data;

		protected EntryRelevancePersonalDraftScorer( final Entry entry ) {
			this.entry = entry;
			this.data = new EntryLoadingData( entry.getContext() );
		}

		@Override
		public final int applyAsInt( final PersonalDraft draft ) {
			// The scores do not add up. For example, a comment on the current entry also lies in
			// its sub-thread, but the first test returns 100 before the 75 check runs.
			if ( targetsCurrentEntry( draft ) )
				return 100;
			else if ( targetInCurrentEntrySubThread( draft ) ) 
				return 75;
			else 
				return getSpecialScore( draft );
		}
		
		protected abstract int getSpecialScore( PersonalDraft draft );

		private final boolean targetsCurrentEntry( final PersonalDraft draft ) {
			return isEditToCurrentEntry( draft ) || isCommentOnCurrentEntry( draft ) || isEmailReplyToCurrentEntry( draft )
					|| isAssociatedWithCurrentGoal(draft) || isAssociatedWithCurrentMilestone(draft);
		}

		private final boolean isSameEntry( final TractionId id ) {
			return entry.getTractionId().equals( id );
		}

		private final boolean isEditToCurrentEntry( final PersonalDraft draft ) {
			return isSameEntry( draft.getEditTargetId() );
		}

		private final boolean isCommentOnCurrentEntry( final PersonalDraft draft ) {
			return isSameEntry( draft.getCommentTargetId() );
		}

		private final boolean isEmailReplyToCurrentEntry( final PersonalDraft draft ) {
			if ( draft.isEmailReply() ) {
				// A reply can target several entries, and one match among them is enough.
				for ( final TractionId targetId : draft.getEmailReplyTargetIds() ) {
					if ( isSameEntry( targetId ) ) {
						return true;
					}
				}
			}
			return false;
		}

		private final boolean isAssociatedWithCurrentGoal(final PersonalDraft draft) {
			return isSameEntry(draft.getOwningGoalId());
		}

		private final boolean isAssociatedWithCurrentMilestone(final PersonalDraft draft) {
			return isSameEntry(draft.getOwningMilestoneId());
		}

		private final boolean targetInCurrentEntrySubThread( final PersonalDraft draft ) {
			return isEditInCurrentEntrySubThread( draft ) || isCommentInCurrentEntrySubThread( draft ) || isEmailReplyInCurrentEntrySubThread( draft );
		}

		private final boolean isEditInCurrentEntrySubThread( final PersonalDraft draft ) {
			// This reuses the id-based sub-thread test. That test also accepts the current entry
			// itself, so an edit whose target is the entry counts here as well, though
			// `applyAsInt` has already returned 100 for it.
			return draft.isEdit() ? isCommentInCurrentEntrySubThread( draft.getEditTargetId() ) : false;
		}

		private final boolean isCommentInCurrentEntrySubThread( final PersonalDraft draft ) {
			return draft.isComment() ? isCommentInCurrentEntrySubThread( draft.getCommentTargetId() ) : false;
		}

		private final boolean isEmailReplyInCurrentEntrySubThread( final PersonalDraft draft ) {
			if ( draft.isEmailReply() ) {
				for ( final TractionId targetId : draft.getEmailReplyTargetIds() ) {
					if ( isCommentInCurrentEntrySubThread( targetId ) ) {
						return true;
					}
				}
			}
			return false;
		}
		
		// True if the id is the current entry or any entry in its sub-thread.
		protected final boolean isCommentInCurrentEntrySubThread( final TractionId id ) {
			// An exact match answers without loading the sub-thread at all.
			if ( entry.getTractionId().equals( id) ) {
				return true;
			}
			
			try {
				final EntryIterator iter = data.getContext().getJournal().getSubThreadEntries( 
						entry.getTractionId(), data.getJournalRequest(), false );
				while ( iter.hasNext() ) {
					if ( iter.next().getTractionId().equals( id ) ) {
						return true;
					}
				}	
			} catch ( AuthenticationException | JournalException e ) {
				// A load failure is logged and the id is treated as outside the sub-thread, so the
				// draft falls through to the special score.
				Debug.logWarning( Debug.drafts, e, "Failed to load sub-thread for " + entry.getTractionId() );
			}
			return false;
		}
	}

	private static final class GoalEntryRelevancePersonalDraftScorer extends EntryRelevancePersonalDraftScorer {
		private GoalEntryRelevancePersonalDraftScorer( final Entry goalEntry ) {
			super( goalEntry );
		}
		
		@Override
		protected final int getSpecialScore( final PersonalDraft draft ) {
			// A draft that belongs to this goal already scored 100 through
			// `isAssociatedWithCurrentGoal`, so there is nothing more to reward here.
			return 0;
		}
	}

	private static final class MilestoneEntryRelevancePersonalDraftScorer extends EntryRelevancePersonalDraftScorer {
		private MilestoneEntryRelevancePersonalDraftScorer( final Entry milestoneEntry ) {
			super( milestoneEntry );
		}
		
		@Override
		protected final int getSpecialScore( final PersonalDraft draft ) {
			// The owning goal is loaded again for every draft scored. A draft under the same goal
			// as this milestone ranks level with a sub-thread draft, at 75.
			final Entry goal = entry.getOwningGoal( data.getJournalRequest() );
			if ( goal != null && goal.getTractionId().equals( draft.getOwningGoalId() ) ) {
				return 75;
			}
			return 0;
		}
	}
	
	private static final class TaskOrEventEntryRelevancePersonalDraftScorer extends EntryRelevancePersonalDraftScorer {
		private TaskOrEventEntryRelevancePersonalDraftScorer( final Entry taskOrEventEntry ) {
			super( taskOrEventEntry );
		}
		
		@Override
		protected final int getSpecialScore( final PersonalDraft draft ) {
			// For example, take a task with no goal of its own, under milestone M, which belongs
			// to goal G. A draft owned by M scores 50, a draft owned by G scores 25, and any other
			// draft scores 0. If the task were directly under G, the G draft would score 50,
			// because the first branch wins.
			final Entry goal = entry.getOwningGoal( data.getJournalRequest() );
			final Entry milestone = entry.getOwningMilestone( data.getJournalRequest() );
			// This stays null when the entry has no owning milestone, and that skips the 25-point
			// branch.
			final Entry milestoneGoal = milestone != null ? milestone.getOwningGoal( data.getJournalRequest() ) : null;
			final TractionId goalId = goal == null ? null : goal.getTractionId();
			if ( goalId != null && goalId.equals( draft.getOwningGoalId() ) ) {
				return 50;
			} else if ( milestone != null && milestone.getTractionId().equals( draft.getOwningMilestoneId() ) ) {
				return 50;
			} else if ( milestoneGoal != null && milestoneGoal.getTractionId().equals( draft.getOwningGoalId() ) ) {
				return 25;
			}
			return 0;
		}
	}

	private static final class NormalEntryRelevancePersonalDraftScorer extends EntryRelevancePersonalDraftScorer {
		private NormalEntryRelevancePersonalDraftScorer( final Entry entry ) {
			super( entry );
		}
		
		@Override
		protected final int getSpecialScore( final PersonalDraft draft ) { return 0; }
	}

	/**
	 * Holds the context and a journal request that is created on the first `getJournalRequest`
	 * call and reused afterwards.
	 */
	private static final class EntryLoadingData {
		private final Context context;

		private CJournalRequest jrequest;

		private EntryLoadingData( final Context context ) {
			this.context = context;
		}

		public final Context getContext() {
			return context;
		}

		public final CJournalRequest getJournalRequest() {
			if ( jrequest == null ) {
				// The request starts clean and is given the minimal format, so these loads skip
				// the submitted-by information.
				final JournalRequest jreq = context.createCleanJournalRequest();
				jreq.setEntryFormat( new MinimalEntryFormat() );
				jrequest = jreq;
			}
			return jrequest;
		}

		public final Entry getEntry( TractionId id ) {
			try {
				// Returns null after an info-level log when loading fails. Callers check for null
				// and then skip that rule's points.
				return context.getJournal().getEntry( id, getJournalRequest() );
			} catch ( AuthenticationException| JournalException e ) {
				Debug.logInfo( Debug.drafts, e, "Failed to load " + id );
				return null;
			}
		}
	}
	
	// Entry format that skips the submitted-by information when loading entries.
	private static final class MinimalEntryFormat extends EntryFormat {
		@Override
		public final boolean includeSubmittedBy( CJournalRequest jreq, Entry entry ) { return false; }
	}

	/**
	 * Unlike the other scorers, this one adds its points together. A draft can reach 280: 100 for
	 * a reply to the user, 100 for a comment on the user's entry, 50 as author of the edit target,
	 * and 30 as a goal owner.
	 */
	private static final class UserRelevancePersonalDraftScorer implements ToIntFunction<PersonalDraft> {
		private final EntryLoadingData data;
		private final User user;

		private UserRelevancePersonalDraftScorer( final Context context, final User user ) {
			this.data = new EntryLoadingData( context );
			this.user = user;
		}
		
		public final int applyAsInt( final PersonalDraft draft ) {
			int score = 0;
			if ( draft.isEmailReply() ) {
				// Recipient addresses are matched as exact strings against the user's address
				// list.
				final List<String> userAddresses = user.getEmailAddresses( data.context );
				for ( final EmailAddress recipient : draft.getEmailRecipients() ) {
					if ( userAddresses.contains( recipient.getAddress() ) ) {
						score += 100;
						// Stopping at the first match keeps the email bonus at 100, however many
						// of the user's addresses appear.
						break;
					}
				}
			}
			
			if ( draft.isComment() ) {
				final Entry commentTarget = data.getEntry( draft.getCommentTargetId() );
				if ( commentTarget != null ) {
					if ( commentTarget.getAuthor().equals( user ) ) {
						score += 100;
					} 
				}
			}
			
			if ( draft.isEdit() ) {
				final Entry editTarget = data.getEntry( draft.getEditTargetId() );
				if ( editTarget != null ) {
					if ( editTarget.getAuthor().equals( user ) ) {
						// Authorship and contribution exclude each other: the author earns 50, and
						// a contributor who is not the author earns 25.
						score += 50;
					} else {
						// check for contribution
						final UserIterator contributors = editTarget.getContributors().getAll();
						while ( contributors.hasNext() ) {
							if ( contributors.next().equals( user ) ) {
								score += 25;
								break;
							}
						}
					}
				}
			}

			if ( draft.hasOwningGoal() ) {
				final Entry goalEntry = data.getEntry( draft.getOwningGoalId() );
				if ( goalEntry != null ) {
					// Points are given only when the user is listed in the goal's `owners`
					// property.
					if ( EntryPropertyUserSetTag.getUsersFromEntryProperty( goalEntry, "owners" ).contains( user) ) {
						score += 30;
					}
				}
			}
			
			return score;
		}
	}

	/**
	 * Tests the rules in falling order and returns at the first match: post project 100, a page
	 * name in the project 75, a comment or reply target in the project 50, and an owning goal or
	 * milestone in the project 25.
	 */
	private static final class ProjectRelevancePersonalDraftScorer implements ToIntFunction<PersonalDraft> {
		private final Context context;
		private final Project project;

		private ProjectRelevancePersonalDraftScorer( final Context context, final Project project ) {
			this.context = context;
			this.project = project;
		}

		public final int applyAsInt( final PersonalDraft draft ) {
			if ( draft.hasPostProject() && project.equals( draft.getPostProject() ) ) {
				return 100;
			}
			if ( draft.hasPageNames() ) {
				for ( final PageNameState name : draft.getPageNameStates() ) {
					if ( name.projectName != null ) {
						// A `Project` is built from the name for every draft. Null or invalid
						// results are skipped, and the loop moves on to the next page name.
						final Project nameProj = context.getSdkFactory().createProject( context, name.projectName );
						if ( nameProj != null && nameProj.isValid() && nameProj.equals( project ) ) {
							return 75;
						}
					}
				}
			}
			// The project is read from the comment target id itself, so no entry is loaded.
			if ( draft.isComment() && project.equals( draft.getCommentTargetId().getProject() ) ) {
				return 50;
			}
			if ( draft.isEmailReply() && TractionId.getProjects( draft.getEmailReplyTargetIds() ).contains( project ) ) {
				return 50;
			}
			if ( draft.hasOwningGoal() && project.equals( draft.getOwningGoalId().getProject() ) ) {
				return 25;
			}
			if ( draft.hasOwningMilestone() && project.equals( draft.getOwningMilestoneId().getProject() ) ) {
				return 25;
			}
			return 0;
		}
	}

	/**
	 * A null or invalid argument adds no comparator. A target user equal to the viewer adds none
	 * either, so viewing your own user page ranks drafts by the other contexts and by date.
	 */
	public static final Comparator<PersonalDraft> getComparatorForViewRelevance( final Context context,
			final Entry currentEntry, final Project currentProject, final User currentTargetUser ) {
		final List<Comparator<PersonalDraft>> list = new ArrayList<Comparator<PersonalDraft>>();
		if ( currentEntry != null && currentEntry.isValid() ) {
			list.add( ComparatorsUtil.scoringComparator( EntryRelevancePersonalDraftScorer.getInstance( currentEntry) ) );
		}
		if ( currentProject != null && currentProject.isValid() ) {
			list.add( ComparatorsUtil.scoringComparator( new ProjectRelevancePersonalDraftScorer( context, currentProject ) ) );
		}
		if ( currentTargetUser != null && currentTargetUser.isValid() && !currentTargetUser.equals( context.getUser() ) ) {
			list.add( ComparatorsUtil.scoringComparator( new UserRelevancePersonalDraftScorer( context, currentTargetUser ) ) );
		}
		// ties are broken by recency
		list.add( Comparator.nullsFirst( PersonalDraft.DESCENDING_CHRONOLOGICAL_DATE_TIME_ORDERING ) );
		
		return ComparatorsUtil.createCompositeComparator( list );
	}
}
