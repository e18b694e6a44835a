package com.bralatix.emailalert;

import com.google.common.annotations.Beta;
import com.bralatix.emailalert.schedule.ScheduleUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.view.SectionList;

/**
 * The data model for a specific email alert.
 *
 * @see EmailAlertUtil
 *
 */
@Beta
public interface EmailAlert
{
    /**
     * The quasi-unique name of this email alert within Traction.  Used specifically for namespacing of
     * Journal/User properties.
     */
    public String getName();

    /**
     * The label to display for this alert in the UI; by default the value of the journal property
     * "display_name" in the same namespace as the "name" of this alert, but may also be implemented
     * using custom logic.
     */
    public default String getDisplayName(Context c)
    {
        return c.getJournal().getJournalProperties().getNamespace(getName()).getProperty("display_name");
    }
    
    /** The list of sections constituting this email alert in priority order. */
    public SectionList getSections(Context c);

    /**
     * True if links for configuring this alert should be shown in the UI.  Defaults to true if this
     * alert applies to the current set of journal request spaces.
     *
     * @see EmailAlertUtil#appliesToCurrentRequestSpaces(Context, EmailAlert)
     */
    public default boolean showConfigurationLinks(Context c) {
        return EmailAlertUtil.appliesToCurrentRequestSpaces(c, this);
    }

    /**
     * Returns the list of projects targeted by this alert.  Useful for implementations of
     * {@link #getSections(Context) getSections()} which need to query against a list of projects.
     * The default logic returns the projects configured for this alert, or the active projects to
     * which the current user has read-access if none are configured.
     *
     * @see EmailAlertUtil#getTargetProjects(Context, EmailAlert)
     */
    public default Iterable<? extends Project> getProjects(Context c) {
        return EmailAlertUtil.getTargetProjects(c, this);
    }

    /**
     * Records that an email has been sent for this email alert.
     *
     * @see ScheduleUtil#recordSent(Context, EmailAlert)
     */
    public default void recordSent(Context c) {
        ScheduleUtil.recordSent(c, this);
    }
}
