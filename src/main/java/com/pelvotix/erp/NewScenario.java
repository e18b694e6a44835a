/*
 * A new-scenario action: the base display controls visibility and writes "default_goal", and this
 * display adds "default_requirement" when a requirement is being viewed. Example: on a requirement
 * page, the goal is the requirement's owning project and the default requirement is that
 * requirement's fqid.
 */
package com.pelvotix.erp;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;

public final class NewScenario extends AbstractERPProjectAssociatedNewArticle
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
            // value is the numeric fqid, not rapid selector text.
            if ("requirement".equals(main.getCustomEntryType()))
            {
                gwtActionProps.putLongProperty("default_requirement", main.getTractionId().getFqid());
            }
        }

    }

//----------------------------------------------------------------------------
    // constructor method(s)

    public NewScenario(final Configuration config)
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
