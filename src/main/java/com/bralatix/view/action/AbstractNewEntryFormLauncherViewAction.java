package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

/**
 * Base class for Traction tools (Actions for Views) that create a new entry
 */
public abstract class AbstractNewEntryFormLauncherViewAction extends AbstractEntryFormLauncherViewAction
{
    /**
     * Copies default properties for articles produced by PM tools. Specifically the following
     * properties are copied,
     * <ol>
     * <li>
     * so-called goal and milestones properties.
     * </ol>
     * <p>
     * If the original entry is a comment, then the goal and milestone of the containing article of
     * the comment should be copied.
     * 
     * @param entry The original entry; not null
     * @param gwtActionProps The properties for the Dialog for creating the new entry; not null
     * @return true if a goal/milestone was set
     */
    public static final boolean copyPMEntryTagDefaults(Entry entry, GetPutProperty gwtActionProps)
    {
        final boolean rv;
        // A comment takes its goal and milestone from the root entry of its comment thread, so the
        // recursion goes one level up to an entry that is not a comment.
        if (entry.isComment())
        {
            rv = copyPMEntryTagDefaults(entry.getCommentRoot().getEntry(), gwtActionProps);
        }
        else if ("goal".equals(entry.getCustomEntryType()))
        {
            // A goal entry is its own goal; no milestone is set.
            setGoalAndMilestone(gwtActionProps, entry.getTractionId(), null);
            rv = true;
        }
        else
        {
            // The default journal request is copied before being changed, so turning off active
            // search does not alter the context's shared request.
            JournalRequest jrequest = entry.getContext().getDefaultJournalRequest().copy();
            jrequest.setSearchActive(false);
            if ("milestone".equals(entry.getCustomEntryType()))
            {
                TractionId milestoneId = entry.getTractionId();
                Entry goal = entry.getOwningGoal(jrequest);
                // A milestone without an owning goal still sets the milestone; the result is true
                // either way.
                if (goal == null)
                {
                    setGoalAndMilestone(gwtActionProps, null, milestoneId);
                }
                else
                {
                    setGoalAndMilestone(gwtActionProps, goal.getTractionId(), milestoneId);
                }
                rv = true;
            }
            else
            {
                TractionId goalId = null;
                Entry goal = entry.getOwningGoal(jrequest);
                if (goal != null)
                {
                    goalId = goal.getTractionId();
                }

                TractionId milestoneId = null;
                Entry milestone = entry.getOwningMilestone(jrequest);
                if (milestone != null)
                {
                    milestoneId = milestone.getTractionId();
                }
                // Returns false only when the entry has neither an owning goal nor an owning
                // milestone, in which case nothing is written.
                if (goalId != null || milestoneId != null)
                {
                    setGoalAndMilestone(gwtActionProps, goalId, milestoneId);
                    rv = true;
                }
                else
                {
                    rv = false;
                }
            }
        }
        return rv;
    }

    /**
     * Sets the given goal and/or milestone ID as the default goal and/or milestone for the GWT
     * action giving the properties of the form to launch to create a new entry
     * 
     * @param gwtActionProps The properties of the form to launch to create the new entry; not null
     * @param goalId The goal ID; null if not applicable
     * @param milestoneId The milestone ID; null if not applicable
     */
    protected static final void setGoalAndMilestone(GetPutProperty gwtActionProps, TractionId goalId, TractionId milestoneId)
    {
        // Null IDs are skipped, so a value already in the properties is left as it is.
        if (goalId != null)
        {
            SimpleProperties.saveLong(gwtActionProps, GWT_ACTION_PROP_NAME_GOAL_FQID, goalId.getFqid());
        }
        if (milestoneId != null)
        {
            SimpleProperties.saveLong(gwtActionProps, GWT_ACTION_PROP_NAME_MILESTONE_FQID, milestoneId.getFqid());
        }
    }

    /**
     * Base class for Traction tools (actions for Views) that create a new entry
     */
    protected abstract class AbstractNewEntryFormLauncherDisplay extends AbstractEntryFormLauncherDisplay
    {
        /**
         * @see AbstractEntryFormLauncherDisplay#AbstractEntryFormLauncherDisplay(Context)
         */
        protected AbstractNewEntryFormLauncherDisplay(Context context)
        {
            super (context);
        }

        /**
         * @param entryClass The entry class; not null
         * @return the action display text for an action that creates articles of this type
         */
        protected final String getNewEntryActionDisplayText(EntryClass entryClass)
        {
            String newLinkText = entryClass.getNewEntryLinkText();
            // Only null falls through here; an empty link text is returned as it is, unlike the
            // blank check used for update text.
            if (newLinkText != null)
            {
                return newLinkText;
            }
            return SimpleProperties.loadString(AbstractNewEntryFormLauncherViewAction.this.getConfiguration(), ACTION_CONFIG_PROP_NAME_TOOL_DISPLAY_NAME, i18n.core("action_NewArticle_tool"));

        }
        
        /**
         * Sets the so-called Goal and Milestone properties for the {@link GetPutProperty} used to
         * create a new article.
         * <p>
         * The following rules are given,
         * <ol>
         * <li>
         * If the scoped variables "taskform-goal" and/or "taskform-milestone" give an entry whose
         * project the user may reclassify into, then those are used as form defaults.
         * <li>
         * Otherwise, if there is an {@link Entry} in scope or view, then the Goal and Milestone of
         * that {@link Entry} are used (using that Entry if it is a Goal or Milestone, or the
         * Comment Root if it is a comment).
         * </ol>
         * 
         * @param gwtActionProps The properties of the form to launch; not null
         */
        protected final void setPMEntryTagDefaults(GetPutProperty gwtActionProps)
        {
            boolean setGoal = setDefaultEntryTagByFqidFromScopedVariable("taskform-goal", GWT_ACTION_PROP_NAME_GOAL_FQID, gwtActionProps);
            boolean setMilestone = setDefaultEntryTagByFqidFromScopedVariable("taskform-milestone", GWT_ACTION_PROP_NAME_MILESTONE_FQID, gwtActionProps);
            // If either scoped variable supplied a value, the entry-based defaults are skipped
            // entirely, even for the one that was not set.
            if (setGoal || setMilestone)
            {
                return;
            }
            Entry entry = getEntryFromScopeOrView();
            if (entry != null)
            {
                copyPMEntryTagDefaults(entry, getGwtActionPropertiesFormDefaults(gwtActionProps));
            }
        }

        /**
         * @param varName The name of the scoped variable; not null
         * @param propName The name of the GWT tag property; not null
         * @param gwtActionProps The properties of the form being launched to create a new article; not null
         * @return true if the property was set or false otherwise
         * @see #setPMEntryTagDefaults(GetPutProperty)
         */
        protected final boolean setDefaultEntryTagByFqidFromScopedVariable(String varName, String propName, GetPutProperty gwtActionProps)
        {
            // -1 marks a missing variable; any non-negative fqid is taken as an entry id.
            long fqid = SimpleProperties.loadLong(context.getCurrentScope(), varName, -1L);
            if (fqid >= 0L)
            {
                TractionId goalId = context.getSdkFactory().createTractionId(fqid);
                // Used only if the user may reclassify into the entry's project; otherwise the
                // variable is ignored and false is returned.
                if (context.getSecurityManager().checkReclassifyQ(goalId.getProject()))
                {
                    GetPutProperty defaultProps = getGwtActionPropertiesFormDefaults(gwtActionProps);
                    // The fqid of getOriginal() is saved, not that of the scoped id itself, and it
                    // goes into the "default" namespace.
                    SimpleProperties.saveLong(defaultProps, propName, goalId.getOriginal().getFqid());
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @see AbstractEntryFormLauncherViewAction#AbstractEntryFormLauncherViewAction(Configuration)
     */
    public AbstractNewEntryFormLauncherViewAction(Configuration config)
    {
        super (config);
    }
}
