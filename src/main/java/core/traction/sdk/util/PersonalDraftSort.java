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
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * A class for sorting PersonalDraft instances by some criteria.
 *
 */
public final class PersonalDraftSort {

  // entry format that leaves out the submitted-by information
  private static final class MinimalEntryFormat extends EntryFormat {
    /**
     * Leaving out the submitted-by information keeps the entries loaded for scoring minimal.
     */
    @Override
    public final boolean includeSubmittedBy(final CJournalRequest jreq, final Entry entry) {
      return false;
    }
  }

  private PersonalDraftSort() {
    // prevent instantiation
  }

  /**
   * Returns a Comparator<PersonalDraft> for a specific "view" context, like a
   * drafts popup for a particular entry, project, or user's profile.
   * 
   * The comparator applies, in this order and only where applicable, the
   * relevance to the entry, the relevance to the project and the relevance to
   * the target user (when that user is not the context user). Drafts with a
   * higher score come first. Ties are broken by the most recently composed
   * draft first.
   * 
   * Relevance to entry is scored as follows:
   * <ul>
   * <li>Draft targets the entry or is associated with it: 100</li>
   * <li>Draft targets an entry in the entry's sub-thread: 75</li>
   * <li>Otherwise a score depending on the entry type</li>
   * </ul>
   * Relevance to project is scored as follows:
   * <ul>
   * <li>Posting to the project: 100</li>
   * <li>Page name in the project: 75</li>
   * <li>Comment or email reply to an entry in the project: 50</li>
   * <li>Owning goal or milestone in the project: 25</li>
   * </ul>
   * Relevance to user is the sum of:
   * <ul>
   * <li>Email reply to the user: 100</li>
   * <li>Comment on entry authored by the user: 100</li>
   * <li>Edit to entry authored by the user: 50</li>
   * <li>Edit to entry on which the user is a contributor: 25</li>
   * <li>Owning goal owned by the user: 30</li>
   * </ul>
   * 
   * If nulls are passed for the Entry, the Project and the User, the
   * comparator will consider only date modified values of the given
   * PersonalDraft instances.
   */
  public final static Comparator<PersonalDraft> getComparatorForViewRelevance(final Context context,
      final Entry currentEntry, final Project currentProject, final User currentTargetUser) {

    // Order matters: each comparator is consulted only when all earlier ones tie, so entry
    // relevance outranks project relevance, which outranks user relevance.
    final List<Comparator<PersonalDraft>> components = new ArrayList<>();

    if (currentEntry != null && currentEntry.isValid()) {
      components.add(ComparatorsUtil.scoringComparator(EntryRelevancePersonalDraftScorer.getInstance(currentEntry)));
    }

    if (currentProject != null && currentProject.isValid()) {
      components.add(ComparatorsUtil.scoringComparator(new ProjectRelevancePersonalDraftScorer(context, currentProject)));
    }

    // A target user equal to the context user adds no user scorer, so the user's own profile sorts
    // by entry/project relevance and date only.
    if (currentTargetUser != null && currentTargetUser.isValid() && !currentTargetUser.equals(context.getUser())) {
      components.add(ComparatorsUtil.scoringComparator(new UserRelevancePersonalDraftScorer(context, currentTargetUser)));
    }

    // The date ordering is always added last, so it decides only when every relevance score above
    // ties, and it is the only criterion when no entry, project or target user applies. nullsFirst
    // keeps a null draft from reaching the date comparator.
    components.add(Comparator.nullsFirst(PersonalDraft.DESCENDING_CHRONOLOGICAL_DATE_TIME_ORDERING));

    return ComparatorsUtil.createCompositeComparator(components);
  }

  private final static class EntryLoadingData {

    private final Context context;
    private CJournalRequest jrequest;

    private EntryLoadingData(final Context context) {
      this.context = context;
    }

    public final Context getContext() {
      return this.context;
    }

    /**
     * The request is created on first use and reused for all later loads by this holder, so the
     * sub-thread, owning goal and entry lookups share one request with the submitted-by-free
     * format.
     */
    public final CJournalRequest getJournalRequest() {
      if (this.jrequest == null) {
        JournalRequest jreq = this.context.createCleanJournalRequest();
        jreq.setEntryFormat(new MinimalEntryFormat());
        this.jrequest = jreq;
      }
      return this.jrequest;
    }

    /**
     * Returns null when loading fails; the failure is only logged, so callers must treat null as
     * "no match" and skip that score.
     */
    public final Entry getEntry(final TractionId eid) {
      Entry result = null;
      try {
        result = this.context.getJournal().getEntry(eid, getJournalRequest());
      } catch (AuthenticationException | JournalException e) {
        Debug.logInfo(Debug.drafts, e, "Failed to load " + eid);
      }
      return result;
    }

  }

  private static abstract class EntryRelevancePersonalDraftScorer implements ToIntFunction<PersonalDraft> {
    protected final Entry entry;
    protected final EntryLoadingData data;

    /**
     * Goal is tested before milestone, and milestone before task/event, so an entry matching
     * several types gets the first scorer in that order.
     */
    private final static ToIntFunction<PersonalDraft> getInstance(final Entry entry) {
      if (entry.isGoal()) {
        return new GoalEntryRelevancePersonalDraftScorer(entry);
      } else if (entry.isMilestone()) {
        // milestones get special scoring beyond relevance to entry,
        // based on the milestone's owning goal
        return new MilestoneEntryRelevancePersonalDraftScorer(entry);
      } else if (entry.isTask() || entry.isEvent()) {
        // tasks/events can have a milestone and/or goal, or they can
        // only have a goal, so consider BOTH
        return new TaskOrEventEntryRelevancePersonalDraftScorer(entry);
      } else {
        // notes/announcements/etc
        return new NormalEntryRelevancePersonalDraftScorer(entry);
      }
    }

    protected EntryRelevancePersonalDraftScorer(final Entry entry) {
      this.entry = entry;
      this.data = new EntryLoadingData(entry.getContext());
    }

    @Override
    public final int applyAsInt(final PersonalDraft value) {
      // There is no common instance-of score for an entry, since
      // different entry types will have different missed score
      // possibilities based on goal/milestone and whether this
      // instance is a goal, etc.
      return targetsCurrentEntry(value)
          ? 100
          : targetInCurrentEntrySubThread(value) ? 75 : getSpecialScore(value);
    }

    protected abstract int getSpecialScore(PersonalDraft value);

    // this is scored the same for all entry types
    private final boolean targetsCurrentEntry(final PersonalDraft value) {
      // any reference to the contextual entry
      return isEditToCurrentEntry(value) || isCommentOnCurrentEntry(value) || isEmailReplyToCurrentEntry(value)
          || isAssociatedWithCurrentGoal(value) || isAssociatedWithCurrentMilestone(value);
    }

    private final boolean isSameEntry(final TractionId testEntryId) {
      return this.entry.getTractionId().equals(testEntryId);
    }

    private final boolean isEditToCurrentEntry(final PersonalDraft value) {
      return isSameEntry(value.getEditTargetId());
    }

    private final boolean isCommentOnCurrentEntry(final PersonalDraft value) {
      return isSameEntry(value.getCommentTargetId());
    }

    private final boolean isEmailReplyToCurrentEntry(final PersonalDraft value) {
      if (value.isEmailReply()) {
        for (TractionId etid : value.getEmailReplyTargetIds()) {
          if (isSameEntry(etid)) {
            return true;
          }
        }
      }
      return false;
    }

    private final boolean isAssociatedWithCurrentGoal(final PersonalDraft value) {
      return isSameEntry(value.getOwningGoalId());
    }

    private final boolean isAssociatedWithCurrentMilestone(final PersonalDraft value) {
      return isSameEntry(value.getOwningMilestoneId());
    }

    // this is scored the same for all entry types, just like
    // 'targetsCurrentEntry()' above
    private final boolean targetInCurrentEntrySubThread(final PersonalDraft value) {
      // any reference to the contextual entry sub-thread
      return isEditInCurrentEntrySubThread(value) || isCommentInCurrentEntrySubThread(value)
          || isEmailReplyInCurrentEntrySubThread(value);
    }

    private final boolean isEditInCurrentEntrySubThread(final PersonalDraft value) {
      if (value.isEdit()) {
        return isCommentInCurrentEntrySubThread(value.getEditTargetId());
      } else {
        return false;
      }
    }

    private final boolean isCommentInCurrentEntrySubThread(final PersonalDraft value) {
      if (value.isComment()) {
        return isCommentInCurrentEntrySubThread(value.getCommentTargetId());
      } else {
        return false;
      }
    }

    private final boolean isEmailReplyInCurrentEntrySubThread(final PersonalDraft value) {
      if (value.isEmailReply()) {
        // only the first email reply target id is considered
        for (TractionId etid : value.getEmailReplyTargetIds()) {
          // The return sits inside the loop, so only the first email reply target is checked; an
          // empty target list falls through to false.
          return isCommentInCurrentEntrySubThread(etid);
        }
      }
      return false;
    }

    protected final boolean isCommentInCurrentEntrySubThread(final TractionId testCommentEntryId) {

      // the entry itself counts as part of its sub-thread
      if (this.entry.getTractionId().equals(testCommentEntryId)) {
        return true;
      }

      // otherwise, check all entries in the subthread
      try {
        // The whole sub-thread is loaded again on each call, and the scorer runs once per draft
        // per comparison, so large sub-threads make sorting proportionally slower.
        for (EntryIterator iter = this.data.getContext().getJournal().getSubThreadEntries(this.entry.getTractionId(),
            this.data.getJournalRequest(), false); iter.hasNext();) {
          if (iter.next().getTractionId().equals(testCommentEntryId)) {
            return true;
          }
        }
      } catch (AuthenticationException | JournalException e) {
        // A failed sub-thread load is logged and treated as "not in sub-thread", so the draft
        // falls through to the special score instead of failing the sort.
        Debug.logWarning(Debug.drafts, e, "Failed to load sub-thread for " + this.entry.getTractionId());
      }

      return false;
    }

  }

  private final static class GoalEntryRelevancePersonalDraftScorer extends EntryRelevancePersonalDraftScorer {
    private GoalEntryRelevancePersonalDraftScorer(final Entry goalEntry) {
      super(goalEntry);
    }

    @Override
    protected final int getSpecialScore(final PersonalDraft value) {
      // no special scoring for goals
      return 0;
    }
  }

  private final static class MilestoneEntryRelevancePersonalDraftScorer extends EntryRelevancePersonalDraftScorer {
    private MilestoneEntryRelevancePersonalDraftScorer(final Entry milestoneEntry) {
      super(milestoneEntry);
    }

    @Override
    protected final int getSpecialScore(final PersonalDraft value) {
      // The owning goal is looked up on every call; a milestone with no goal always scores 0 here.
      final Entry goal = this.entry.getOwningGoal(this.data.getJournalRequest());
      if (goal != null && goal.getTractionId().equals(value.getOwningGoalId())) {
        return 75;
      } else {
        return 0;
      }
    }
  }

  private final static class TaskOrEventEntryRelevancePersonalDraftScorer extends EntryRelevancePersonalDraftScorer {
    private TaskOrEventEntryRelevancePersonalDraftScorer(final Entry entry) {
      super(entry);
    }

    @Override
    protected final int getSpecialScore(final PersonalDraft value) {

      // Goal, milestone and the milestone's goal are looked up on every call, each possibly null;
      // the checks below guard every null before comparing ids.
      final Entry goal = this.entry.getOwningGoal(this.data.getJournalRequest());
      final Entry milestone = this.entry.getOwningMilestone(this.data.getJournalRequest());
      final Entry milestonesGoal = (milestone == null
          ? null
          : milestone.getOwningGoal(this.data.getJournalRequest()));

      final TractionId goalId = (goal == null
          ? null
          : goal.getTractionId());

      if (goalId != null && goalId.equals(value.getOwningGoalId())) {
        // exact goal association...
        return 50;
      } else if (milestone != null && milestone.getTractionId().equals(value.getOwningMilestoneId())) {
        // association with this entry's milestone
        return 50;
      } else if (milestonesGoal != null && milestonesGoal.getTractionId().equals(value.getOwningGoalId())) {
        // match on goal of associated milestone
        return 25;
      } else {
        return 0;
      }
    }
  }

  private final static class NormalEntryRelevancePersonalDraftScorer extends EntryRelevancePersonalDraftScorer {
    private NormalEntryRelevancePersonalDraftScorer(final Entry entry) {
      super(entry);
    }

    @Override
    protected final int getSpecialScore(final PersonalDraft value) {
      // no special scoring for normal entries
      return 0;
    }
  }

  private final static class ProjectRelevancePersonalDraftScorer implements ToIntFunction<PersonalDraft> {

    private final Context context;
    private final Project project;

    private ProjectRelevancePersonalDraftScorer(final Context context, final Project project) {
      this.context = context;
      this.project = project;
    }

    /**
     * Checks run from strongest to weakest link and the first match returns, so a draft scores
     * only its best tie to the project: 100, 75, 50, 25 or 0.
     */
    @Override
    public final int applyAsInt(final PersonalDraft value) {

      if (value.hasPostProject()) {
        // direct match
        if (this.project.equals(value.getPostProject())) {
          return 100;
        }
      }

      if (value.hasPageNames()) {
        // name location project match
        for (PageNameState pns : value.getPageNameStates()) {
          if (pns.projectName != null) {
            // Each page name builds a project from its name; names that give no valid project are
            // skipped instead of matching.
            Project targetProject = this.context.getSdkFactory().createProject(pns.projectName);
            if (targetProject != null && targetProject.isValid() && targetProject.equals(this.project)) {
              return 75;
            }
          }
        }
      }

      if (value.isComment()) {
        if (this.project.equals(value.getCommentTargetId().getProject())) {
          // its target is a part of this project
          return 50;
        }
      }

      if (value.isEmailReply()) {
        // A match on the project of any email reply target is enough, not only the first.
        if (TractionId.getProjects(value.getEmailReplyTargetIds()).contains(this.project)) {
          return 50;
        }
      }

      if (value.hasOwningGoal()) {
        if (this.project.equals(value.getOwningGoalId().getProject())) {
          return 25;
        }
      }

      if (value.hasOwningMilestone()) {
        if (this.project.equals(value.getOwningMilestoneId().getProject())) {
          return 25;
        }
      }

      // otherwise, not related to project
      return 0;
    }
  }

  private final static class UserRelevancePersonalDraftScorer implements ToIntFunction<PersonalDraft> {
    private final EntryLoadingData data;
    private final User user;

    private UserRelevancePersonalDraftScorer(final Context context, final User targetUser) {
      this.data = new EntryLoadingData(context);
      this.user = targetUser;
    }

    /**
     * Unlike the project score, these parts add up: an email reply to the user that also comments
     * on the user's entry scores 100 + 100 = 200, and an edit to the user's entry in a goal the
     * user owns scores 50 + 30 = 80.
     */
    @Override
    public final int applyAsInt(final PersonalDraft value) {

      int score = 0;

      // try to calculate the relevance to the targetUser
      if (value.isEmailReply()) {
        final List<String> cuemails = this.user.getEmailAddresses(this.data.context);
        for (EmailAddress emailRecipient : value.getEmailRecipients()) {
          // Addresses are compared as exact strings against the user's stored addresses, and at
          // most 100 is added however many recipients match.
          if (cuemails.contains(emailRecipient.getAddress())) {
            score += 100;
            break;
          }
        }
      }

      if (value.isComment()) {
        // comment on an entry authored by context user
        Entry ce = this.data.getEntry(value.getCommentTargetId());
        if (ce != null && ce.getAuthor().equals(this.user)) {
          score += 100;
        }
      }

      if (value.isEdit()) {

        Entry ce = this.data.getEntry(value.getEditTargetId());

        // A failed or missing load adds nothing. Author and contributor are exclusive: an author's
        // edit gets 50, never 75.
        if (ce != null) {
          if (ce.getAuthor().equals(this.user)) {
            score += 50;
          } else {
            // the user may be a contributor to the edited entry
            for (UserIterator iter = ce.getContributors().getAll(); iter.hasNext();) {
              if (iter.next().equals(this.user)) {
                score += 25;
                break;
              }
            }
          }
        }
      }

      if (value.hasOwningGoal()) {
        // the user is one of the owners of the draft's owning goal
        Entry ge = this.data.getEntry(value.getOwningGoalId());
        // The owning goal's "owners" property lists the users who count as its owners; a goal that
        // fails to load adds nothing.
        if (ge != null && EntryPropertyUserSetTag.getUsersFromEntryProperty(ge, "owners").contains(this.user)) {
          score += 30;
        }
      }

      return score;
    }
  }

}
