/*
 * A new-requirement action: the base display controls visibility and writes "default_goal", and
 * this display adds "default_scenario" when a scenario is being viewed. Example: on a scenario
 * page, the goal is the scenario's owning project and the default scenario is that scenario's
 * fqid.
 */
package com.pelvotix.erp;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;

public final class NewRequirement extends AbstractERPProjectAssociatedNewArticle
{
    // ======================================================================
    // declarations

    private final class Display extends AbstractDisplay
    {
        // ------------------------------------------------------------
        // constructors

        private Display(final Context context)
        {
            super(context);
        }

        // ------------------------------------------------------------
        // implemented/overridden parent methods

        @Override
        protected final void modifyErpProjectEntryAssociatedGwtActionProperties(final GetPutProperty gwtActionProps)
        {
            Entry main = getScopedOrMainEntry();
            if (main == null)
            {
                return;
            }

            // Tests the custom entry type, while the base resolved the project by class name; the
            // value is the numeric fqid, not the rapid selector text NewBusinessIssue uses.
            if ("scenario".equals(main.getCustomEntryType()))
            {
                gwtActionProps.putLongProperty("default_scenario", main.getTractionId().getFqid());
            }
        }

    }

//----------------------------------------------------------------------------
    // constructor method(s)

    public NewRequirement(final Configuration config)
    {
        super(config);
    }

//----------------------------------------------------------------------------
    // action methods

    @Override
    public final ViewActionDisplay createActionDisplay(final Context context)
    {
        // Each call returns a fresh display bound to the given context.
        return new Display(context);
    }

}
