/*
 * Fills in the goal and milestone defaults for a create-entry action's properties. The static copy
 * method starts from an entry, or from a comment's root entry, and finds the goal and milestone
 * that own it. It passes their ids to setGoalAndMilestone, which saves each non-null id as an
 * fqid. The inner display class tries the scoped variables for goal and milestone first, and uses
 * the entry from scope or view only when neither was set.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

/**
 * Provides functionality helpful for launching a "Create Entry" GWT action.
 * 
 */
public abstract class AbstractNewEntryFormLauncherViewAction extends AbstractEntryFormLauncherViewAction {
  /**
   * Returns true once at least one id is saved, and false when the entry has neither an owning
   * goal nor an owning milestone.
   */
  public static final boolean copyPMEntryTagDefaults(Entry entry, GetPutProperty gwtActionProps) {
    if (entry.isComment()) {
      return copyPMEntryTagDefaults(entry.getCommentRoot().getEntry(), gwtActionProps);
    }

    // A goal entry is its own goal, so no milestone is looked up or saved.
    if ("goal".equals(entry.getCustomEntryType())) {
      setGoalAndMilestone(gwtActionProps, entry.getTractionId(), null);
      return true;
    }

    // Use the default journal request but without search terms
    JournalRequest jrequest = entry.getContext().getDefaultJournalRequest().copy();
    // Search is turned off on the result of copy(), not on the context's default request itself.
    jrequest.setSearchActive(false);

    // A milestone always saves its own id, even when no owning goal is found.
    if ("milestone".equals(entry.getCustomEntryType())) {
      TractionId milestoneId = entry.getTractionId();
      Entry goal = entry.getOwningGoal(jrequest);

      if (goal == null) {
        setGoalAndMilestone(gwtActionProps, null, milestoneId);
      } else {
        setGoalAndMilestone(gwtActionProps, goal.getTractionId(), milestoneId);
      }
      return true;
    }

    TractionId goalId = null;
    Entry goal = entry.getOwningGoal(jrequest);
    if (goal != null) {
      goalId = goal.getTractionId();
    }

    TractionId milestoneId = null;
    Entry milestone = entry.getOwningMilestone(jrequest);
    if (milestone != null) {
      milestoneId = milestone.getTractionId();
    }

    if (goalId == null  &&  milestoneId == null) {
      return false;
    }

    setGoalAndMilestone(gwtActionProps, goalId, milestoneId);
    return true;
  }

  /**
   * A null id is skipped, so any value already stored under that property name is left as it was.
   */
  protected static final void setGoalAndMilestone(GetPutProperty gwtActionProps, TractionId goalId, TractionId milestoneId) {
    if (goalId != null) {
      SimpleProperties.saveLong(gwtActionProps, GWT_ACTION_PROP_NAME_GOAL_FQID, goalId.getFqid());
    }

    if (milestoneId != null) {
      SimpleProperties.saveLong(gwtActionProps, GWT_ACTION_PROP_NAME_MILESTONE_FQID, milestoneId.getFqid());
    }
  }
  

  protected abstract class AbstractNewEntryFormLauncherDisplay extends AbstractEntryFormLauncherDisplay {
    protected AbstractNewEntryFormLauncherDisplay() {
    }

    /**
     * The entry class's own new-link text wins; otherwise the configured tool display name is
     * used, falling back to the localized default.
     */
    protected final String getNewEntryActionDisplayText(EntryClass entryClass) {
      String newLinkText = entryClass.getNewEntryLinkText();
      if (newLinkText != null) {
        return newLinkText;
      }
      return SimpleProperties.loadString(AbstractNewEntryFormLauncherViewAction.this.getConfiguration(), ACTION_CONFIG_PROP_NAME_TOOL_DISPLAY_NAME, i18n.core("action_NewArticle_tool"));
    }

    protected final void setPMEntryTagDefaults(GetPutProperty gwtActionProps) {
      // Both lookups run before the check, so the goal and the milestone can each be set on their
      // own.
      boolean setGoal = setDefaultEntryTagByFqidFromScopedVariable("taskform-goal", GWT_ACTION_PROP_NAME_GOAL_FQID, gwtActionProps);
      boolean setMilestone = setDefaultEntryTagByFqidFromScopedVariable("taskform-milestone", GWT_ACTION_PROP_NAME_MILESTONE_FQID, gwtActionProps);

      if (setGoal  ||  setMilestone) {
        return;
      }

      Entry entry = getEntryFromScopeOrView();
      if (entry == null) {
        return;
      }

      copyPMEntryTagDefaults(entry, getGwtActionPropertiesFormDefaults(gwtActionProps));
    }

    protected final boolean setDefaultEntryTagByFqidFromScopedVariable(String varName, String propName, GetPutProperty gwtActionProps) {
      // A missing variable loads as -1, so only negative values mean unset and zero is accepted;
      // the saved fqid is taken from getOriginal() and only after the reclassify check passes.
      long fqid = SimpleProperties.loadLong(context.getCurrentScope(), varName, -1);
      if (fqid >= 0) {
        TractionId id = context.getSdkFactory().createTractionId(context, fqid);
        if (context.getSecurityManager().checkReclassifyQ(id.getProject())) {
          SimpleProperties.saveLong(getGwtActionPropertiesFormDefaults(gwtActionProps), propName, id.getOriginal().getFqid());
          return true;
        }
      }

      return false;
    }

    public boolean showForItems() {
      return false;
    }

    public boolean showForEntries() {
      return false;
    }

    public boolean showForView() {
      return false;
    }

    public String getItemDisplayName() {
      return null;
    }

    public String getEntryDisplayName() {
      return null;
    }

    public String getViewDisplayName() {
      return null;
    }
  }

}
