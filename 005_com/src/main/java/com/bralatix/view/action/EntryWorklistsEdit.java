/*
 * Adds a per-entry action for editing which worklists an entry belongs to, run on the client
 * through the WorklistEdit GWT action. The display is shown only to worklist managers and passes
 * the entry's original fqid to the client, while asking for a server handler throws.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

/**
 * Show a form that allows the user to edit the worklists to which an entry is added.
 */
public final class EntryWorklistsEdit extends AbstractSingleExistingEntryFormLauncherViewAction
{
    /**
     * Returned by getGwtActionKey to name the client-side action.
     */
    private static final String GWT_ACTION_KEY = "WorklistEdit";

    private final class Display extends AbstractSingleExistingEntryFormLauncherDisplay
    {
        private Display()
        {
            super();
        }

        @Override
        public final String getToolDisplayName()
        {
            return i18n.core("action_WorklistEdit_entry");
        }

        @Override
        public final String getEntryDisplayName()
        {
            return i18n.core("action_WorklistEdit_entry");
        }

        @Override
        public final boolean showForEntries()
        {
            // Only shown to worklist managers, who can edit worklist membership.
            if (context.getPersonal().getServerPermissions().isWorklistManager())
            {
                // The base-class visibility rules still apply on top of the manager check.
                return super.showForEntries();
            }
            return false;
        }

        @Override
        public final boolean getUseGwtAction()
        {
            return true;
        }

        @Override
        public final String getGwtActionKey()
        {
            return GWT_ACTION_KEY;
        }

        @Override
        protected final void setGwtActionProperties(final GetPutProperty gwtActionProps)
        {
            // Without an entry no fqid is written, so the client receives no id for this action.
            Entry entry = getEntry();
            if (entry == null) return;
            // Uses the fqid of the entry's original id, not of the entry's own id.
            gwtActionProps.putLongProperty("fqid", entry.getOriginalId().getFqid());
        }
    }

    @Override
    public final boolean validateConfiguration(final Configuration config,
                                               final PrintWriter errorStream)
    {
        return false;
    }

    @Override
    protected final boolean isApplicable(final Entry entry)
    {
        // Only entry classes eligible for normal list membership qualify; other entries never get
        // this action.
        if (entry.getEntryClass().isEligibleForNormalListMembership())
        {
            return true;
        }
        return false;
    }

    @Override
    public final ViewActionDisplay createActionDisplay()
    {
        return new Display();
    }

    @Override
    public final ViewActionHandler createActionHandler()
    {
        // Throws because the action runs through GWT and has no server-side handler.
        throw new UnsupportedOperationException();
    }
}
