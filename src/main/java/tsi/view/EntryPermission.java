package tsi.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.ReclassificationInfo;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tsi.sdk.CheckDraft;
import tsi.sdk.TractionSecurityManager_;

/**
 * Privacy and visibility solving.
 * <p>
 * Main interface method: {@link #checkEntryVisibleToUser(EntryInfo, TractionSecurityManager_, int, boolean, CheckDraft)}
 */
public enum EntryPermission {

  /** Expensive check returned unexpected exception. */
  DENIED_XCP     (-99),
  /** General denied case -- denied due to non-visible draft */
  DENIED_DRAFT     (-2),
  /** General denied case -- denied just due to project access */
  DENIED_ACCESS     (-1),

  /** General denied case -- denied by failing read check with no categories */
  DENIED_READ       (0),

  //  - - - - - - - - - - - -

  /** General allowed, read OK case (**review** -- may actually not be read-ok but at least approx correct) */
  ALLOWED_READ      (1),
  /** Allowed by cross labeling */
  ALLOWED_LABEL      (2),
  /** Allowed by micro-recat */
  ALLOWED_MRECAT      (3),

  /** Allowed by author and having read-own privilege */
  ALLOWED_READ_OWN      (4),

  /** Allowed to see an unpublished draft entry by another author. */
  ALLOWED_READ_DRAFTS   (5),

  /** A term we used when we were in the midst of a check that had already assessed visibility
   * for at least one criterion and not any denied cases so far. Until code resolves a case to
   * either a positive allowed case or a negative denied case, the term is "so far so good". */
  ALLOWED_SO_FAR      (100);


  /**
   * Values above zero mean allowed and zero or below mean denied; isAllowed and all callers depend
   * on that split, so new constants must keep to it.
   */
  private final int value;

  /** Micro-recat entries whose check is under way on this thread, so a cycle of them ends. */
  private static final ThreadLocal<HashSet<Long>> MRECAT_IN_CHECK = ThreadLocal.withInitial(HashSet::new);

  private EntryPermission(int value) {
    this.value = value;
  }

  /** Conversion to boolean *enabler* -- which the non-getter name reflects. */
  public boolean isAllowed() {
    return value > 0;
  }


  /** Main method */
  public static final EntryPermission checkEntryVisibleToUser(long fqmessid, TractionSecurityManager_ security, CheckDraft checkdraft) {
    // -1 never matches a real project id, so the shortcut in quickProjectCheck is skipped and
    // project read is checked in full.
    return checkEntryVisibleToUser(fqmessid, true, security, -1, false, checkdraft);
  }

  /** Main method */
  public static final EntryPermission checkEntryVisibleToUser(final long fqmessid, final boolean useUpdatedVersion,
      TractionSecurityManager_ security, final int curProjId, final boolean canReadCurProj, CheckDraft checkdraft) {

    EntryPermission ret = DENIED_READ;

    // With project read the draft check alone decides. Without it, a non-draft yields
    // ALLOWED_SO_FAR, which is positive and leads on to the author, label and micro-recat checks.
    try {
      // TODO: Q: want msg?
      if (userCanReadProject(Engine.atoms.projectId(fqmessid), security, curProjId, canReadCurProj)) {
        // but make sure visible as draft anyhow
        ret = check_is_draft_visible(fqmessid, useUpdatedVersion, security, true, checkdraft);
      } else {
        // draft check
        ret = check_is_draft_visible(fqmessid, useUpdatedVersion, security, false, checkdraft);
        if (ret.isAllowed()) {
          EntryInfo<?, ?, ?, ?, ?, ?, ?> msg = Engine.meta.getEntryInfo(fqmessid, useUpdatedVersion);
          ret = check_entry_visible_expensive(msg, security, curProjId, canReadCurProj, checkdraft);
        }
      }
    } catch (Exception e) {
      if (Debug.out.enabled()) {
        e.printStackTrace(Debug.out);
      }
      ret = DENIED_XCP;
    }

    return ret;
  }

  /** Signature takes msg because that's expensive to get, and if call already has the msg, keeps from re-getting */
  public static final EntryPermission checkEntryVisibleToUser(final EntryInfo<?, ?, ?, ?, ?, ?, ?> msg,
      TractionSecurityManager_ security, final int curProjId, final boolean canReadCurProj, CheckDraft checkdraft) {

    EntryPermission ret = DENIED_READ;

    try {
      if (userCanReadProject(msg.getProjectId(), security, curProjId, canReadCurProj)) {
        ret = check_is_draft_visible(msg, security, true, checkdraft);
      } else {
        // draft check -- TODO: PERF -- if no drafttype, this is just a wasted call -- keep this in mind
        ret = check_is_draft_visible(msg, security, false, checkdraft);
        if (ret.isAllowed()) {
          ret = check_entry_visible_expensive(msg, security, curProjId, canReadCurProj, checkdraft);
        }
      }
    } catch (Exception e) {
      if (Debug.out.enabled()) {
        e.printStackTrace(Debug.out);
      }
      ret = DENIED_XCP;
    }

    return ret;
  }

  //   /////////////////////////////////////////////////////////
  //    DRAFT UTILS
  //   /////////////////////////////////////////////////////////

  private static final boolean is_author(EntryInfo<?, ?, ?, ?, ?, ?, ?> msg, User user) {
    // Visitors are never treated as authors, even when the ids match.
    return (msg.getAuthorId() == user.getId()) && (!user.isVisitor());
  }

  private static final boolean is_author(long fqmessid, User user) {
    try {
      return (!user.isVisitor() && Engine.meta.getAuthorId(fqmessid) == user.getId());
    } catch (EntryOutOfRangeException e) {
      return false;
    }
  }

  private static final boolean is_author_of_latest_edit(long fqmessid, User user, boolean isCorrectionsApplied) {
    long checkfqid = fqmessid;
    // When the entry has been moved to its latest version, authorship is judged from the latest
    // edit, not the original entry.
    if (isCorrectionsApplied) {
      checkfqid = Engine.meta.getLatest(fqmessid);
    }

    return is_author(checkfqid, user);
  }

  private static final EntryPermission check_is_draft_visible(EntryInfo<?, ?, ?, ?, ?, ?, ?> msg,
         TractionSecurityManager_ security, boolean hasRead, CheckDraft checkdraft) {
    boolean isDraft = false;

    // A moved entry counts as a draft only if no version has been published; otherwise unpublished
    // or hidden counts as a draft.
    if (msg.isWarpedToLatest()) {
      isDraft = !msg.hasPublishedVersion();
    } else {
      isDraft = !msg.isPublished() || !msg.isVisible();
    }

    if (isDraft) {
      if (is_author_of_latest_edit(msg.getFqid(), security.getUser(), msg.isWarpedToLatest())) {
        boolean allowReadDrafts = true;
        if (checkdraft == CheckDraft.MODE) {
          allowReadDrafts = security.getRequestModerationParameters().isDraftPreviewMode();
        }
        // Without project read, the author also needs read-own on the project; in MODE checks,
        // draft preview mode must be on as well.
        allowReadDrafts &= (hasRead || security.checkReadOwnQ(Engine.atoms.getProject(msg.getProjectId())));
        // DENIED_DRAFT is returned only when the project is readable, so enforce reports a draft
        // problem instead of a plain read denial.
        return (allowReadDrafts ? EntryPermission.ALLOWED_READ_OWN : (hasRead ? EntryPermission.DENIED_DRAFT : EntryPermission.DENIED_READ) );
      } else {
        Project msgProject = Engine.atoms.getProject(msg.getProjectId());
        boolean allowReadDrafts;
        if (checkdraft == CheckDraft.MODE) {
          allowReadDrafts = security.getRequestModerationParameters().isDraftPreviewMode(msgProject, null);
        } else {
          if (msgProject.isDraftPublishEnabled()) {
            allowReadDrafts = security.checkReadDraftsQ(msgProject);
          } else {
            allowReadDrafts = security.checkReadQ(msgProject);
          }
        }
        return (allowReadDrafts ? EntryPermission.ALLOWED_READ_DRAFTS : (hasRead ? EntryPermission.DENIED_DRAFT : EntryPermission.DENIED_READ) );
      }
    }

    // Non-drafts pass here. Without project read the result is only provisional, so callers must
    // run the expensive checks before granting access.
    return (hasRead ? EntryPermission.ALLOWED_READ : EntryPermission.ALLOWED_SO_FAR);
  }

  private static final EntryPermission check_is_draft_visible(long fqmessid, boolean useUpdatedVersion,
                              TractionSecurityManager_ security, boolean hasRead, CheckDraft checkdraft) {
    try {
      return check_is_draft_visible(Engine.meta.getEntryInfo(fqmessid, useUpdatedVersion), security, hasRead, checkdraft);
    } catch (EntryOutOfRangeException eore) {
      return EntryPermission.DENIED_XCP;
    }
  }

  //   /////////////////////////////////////////////////////////
  //    EXPENSIVE CHECKS
  //   /////////////////////////////////////////////////////////

  private static final EntryPermission check_entry_visible_expensive(EntryInfo<?, ?, ?, ?, ?, ?, ?> msg,
                                         TractionSecurityManager_ security, int curProjId, boolean canReadCurProj, CheckDraft checkdraft) {

    EntryPermission ret = DENIED_READ;

    if (is_author(msg, security.getUser())
          && security.checkPermissionQ(Engine.atoms.getProject(msg.getProjectId()), Permission.READ_OWN)) {
      ret = EntryPermission.ALLOWED_READ_OWN;
    }

    // Fallback order is author with read-own, then cross labels, then micro-recat for type 3
    // entries; the first allowed result wins.
    if (!ret.isAllowed()) {
      ret = checkEntryVisibleToUser_checkCategories(msg, security, msg.getProjectId(), checkdraft);
      // type 3: micro-recat entry
      if (!ret.isAllowed() && msg.getType() == 3) {
        ret = check_mrecat_visible(msg, security, curProjId, canReadCurProj);
      }
    }

    return ret;
  }

  //
  // Generalized- nieve mrecat hit
  //

  private static final EntryPermission check_mrecat_visible(final EntryInfo<?, ?, ?, ?, ?, ?, ?> msg,
                                  TractionSecurityManager_ security, final int curProjId, final boolean canReadCurProj) {

    // TODO: optimization: if no many security group permits yet

    // An entry already under check further up (a cycle of micro-recats) gives no permission.
    if (!MRECAT_IN_CHECK.get().add(msg.getFqid())) {
      return DENIED_READ;
    }
    try {

      CheckDraft checkdraft = CheckDraft.PERMISSION;

      // Seeded with this entry so a reclassification that points back at it is skipped.
      HashSet<Long> checked = new HashSet<Long>();
      checked.add(msg.getFqid());

      boolean canSeeLabels = false;
      boolean canSeeTargets = false;

      List<? extends ReclassificationInfo> recatInfo = msg.getReclassificationInfo();
      if (recatInfo == null) {
        return DENIED_READ;
      }
      for (ReclassificationInfo r : recatInfo) {
        if (!canSeeTargets) {
          long targetFqid = r.getTargetFqid();
          if (!checked.contains(targetFqid)) {  // TODO: PERF: Multi-check rather than one at a time?
            checked.add(targetFqid);
            // Recursive check of the target in PERMISSION mode; a target that is itself a
            // micro-recat may recurse again.
            EntryPermission perm = EntryPermission.checkEntryVisibleToUser(targetFqid, true, security, curProjId, canReadCurProj, checkdraft);
            if (perm.isAllowed()) {
              canSeeTargets = true;
            }
          }
        }
        if (!canSeeLabels) {
          LabelName labelname = Engine.atoms.getLabelName(r.getLabelId());
          // System labels never count toward visibility.
          if (!labelname.isSystem() && userCanReadProject(labelname.getProject().getId(), security, curProjId, canReadCurProj)) {
            canSeeLabels = true;
          }
        }
        // Both a visible target and a visible non-system label are needed, but they may come from
        // different reclassification records.
        if (canSeeTargets && canSeeLabels) {
          return ALLOWED_MRECAT;
        }
      }

    } catch (Exception e) {
      e.printStackTrace(Debug.log);
      return DENIED_XCP;  // we could return ALLOW... in some strange cases if we do -- might expose something, but ... leaning have it hidden
    } finally {
      MRECAT_IN_CHECK.get().remove(msg.getFqid());
    }

    return DENIED_READ;
  }

  private static final boolean userCanReadProject(final int entryProjectId, TractionSecurityManager security, final int curProjId, final boolean canReadCurProj) {
    // Trusts curProjId and canReadCurProj when the entry is in the current project
    boolean ret = false;

    int quick = quickProjectCheck(entryProjectId, curProjId, canReadCurProj);

    if (quick == -1) {
      ret = security.checkReadQ(Engine.atoms.getProject(entryProjectId));
    } else {
      ret = (quick == 1);
    }

    return ret;
  }

  private static final boolean userCanAccessProject(final int entryProjectId, TractionSecurityManager_ security) {
    return security.checkAccessQ(Engine.atoms.getProject(entryProjectId));
  }

  /** -1 (don't know)    0 (false)    +1 (true) */
  private static final int quickProjectCheck(final int entryProjectId, final int curProjId, final boolean canReadCurProj) {
    return (entryProjectId != curProjId ? -1 : (canReadCurProj ? +1 : 0));
  }

  private static final EntryPermission checkEntryVisibleToUser_checkCategories(EntryInfo<?, ?, ?, ?, ?, ?, ?> msg,
                                               TractionSecurityManager_ security, int _entryProjId, CheckDraft checkdraft) {

    // Without project access, cross labels are not consulted.
    if (!userCanAccessProject(msg.getProjectId(), security)) {
      return DENIED_ACCESS;
    }

    // wasn't directly readable; maybe labeled?
    Set<Long> labelNameIds = new HashSet<>();
    for (int itemId : msg.getItemIds()) {
      labelNameIds.addAll(msg.getCurrentLabelNameIDs(itemId));
    }
    if (security.wouldBeVisiblyCrossLabeledForAccessibleEntry(msg.getProjectId(), labelNameIds)) {
      return ALLOWED_LABEL;
    }

    return DENIED_READ;
  }

  @SuppressWarnings("PMD.SwitchStmtsShouldHaveDefault")
  public final void enforce(User user, TractionId id) throws DraftNotVisibleException, AuthenticationException {
    if (isAllowed()) {
      return;
    }
    // Every denied constant has a case here; a new denied value without a case would let enforce
    // return normally.
    switch (this) {
    case DENIED_DRAFT:
      throw new DraftNotVisibleException();
    case DENIED_ACCESS:
      throw SecurityExceptionUtil.projectAccessDeniedException(user);
    case DENIED_READ:
      throw SecurityExceptionUtil.entryAccessDeniedException(user, id);
    case DENIED_XCP:
      throw SecurityExceptionUtil.customInvalidConditionException("There was an unexpected error.");
    }
  }

  @SuppressWarnings("PMD.SwitchStmtsShouldHaveDefault")
  public final void enforceSecurityOnly(User user, TractionId id) throws AuthenticationException {
    if (isAllowed()) {
      return;
    }
    switch (this) {
    case DENIED_DRAFT:
      // Same as enforce except that a denied draft becomes a MessageException instead of
      // DraftNotVisibleException.
      throw new MessageException(i18n.core("draft_not_visible_error"));
    case DENIED_ACCESS:
      throw SecurityExceptionUtil.projectAccessDeniedException(user);
    case DENIED_READ:
      throw SecurityExceptionUtil.entryAccessDeniedException(user, id);
    case DENIED_XCP:
      throw SecurityExceptionUtil.customInvalidConditionException("There was an unexpected error.");
    }
  }

}
