/*
 * Backs new-article actions that belong to an ERP project entry. The display finds the current
 * entry, preferring the scope's entry over the view's main entry, and maps it to a project. An
 * "erpproject" entry maps to itself, and a requirement, scenario or business issue maps to its
 * owning goal. showToolMode hides the tool when no project is found or the user lacks rights on
 * the project's space. modifyNormalGwtActionProperties writes the project as "default_goal" and
 * then hands the same properties to the subclass hook for further defaults.
 */
package com.pelvotix.erp;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.view.action.NewArticle;

public abstract class AbstractERPProjectAssociatedNewArticle extends NewArticle
{
    // ======================================================================
    // declarations

    protected abstract class AbstractDisplay extends NewArticleDisplay
    {
        // ------------------------------------------------------------
        // constructors

        protected AbstractDisplay(final Context context)
        {
            super(context);
        }

        // ------------------------------------------------------------
        // accessors

        @Override
        public final int showToolMode()
        {
            Entry erpProject = getCurrentErpProject();
            if (erpProject == null)
            {
                return 0;
            }

            Project erpProjectSpace = erpProject.getTractionId().getProject();
            TractionSecurityManager security = context.getSecurityManager();
            // The rights are checked on the space that holds the project, not on the space being
            // viewed, and both author and reclassify rights are needed.
            if (!security.checkAuthorQ(erpProjectSpace)
                || !security.checkReclassifyQ(erpProjectSpace))
            {
                return 0;
            }

            return super.showToolMode();
        }

        // ------------------------------------------------------------
        // utility methods

        protected final Entry getScopedOrMainEntry()
        {
            final Entry entry = context.getCurrentScope().getCurrentEntry();
            // The scope's current entry wins, and the view's main entry is only the fallback,
            // which can itself be null.
            if (entry == null)
            {
                return context.getTractionView().getMainEntry();
            }
            return entry;
        }

        protected final Entry getCurrentErpProject()
        {
            Entry main = getScopedOrMainEntry();
            if (main == null)
            {
                return null;
            }

            // Only these four class names resolve to a project; any other class gives null, which
            // hides the tool and skips all defaults.
            String entryClassName = main.getEntryClass().getName();
            if ("erpproject".equals(entryClassName))
            {
                return main;
            }
            else if ("requirement".equals(entryClassName)
                    || "scenario".equals(entryClassName)
                    || "businessissue".equals(entryClassName))
            {
                // The owning goal is looked up with a search-free copy of the request so that an
                // active search cannot filter the project out.
                return main.getOwningGoal(getCleanJournalRequest());
            }
            else
            {
                return null;
            }
        }

        protected final CJournalRequest getCleanJournalRequest()
        {
            // The request is copied so that switching search off does not change the request the
            // current scope keeps using.
            JournalRequest jrequest = context.getCurrentScope().getCurrentJournalRequest().copy();
            jrequest.setSearchActive(false);
            return jrequest;
        }

        /**
         * Called only after a project was found and "default_goal" was written, so implementations
         * may assume an ERP project context.
         */
        protected abstract void modifyErpProjectEntryAssociatedGwtActionProperties(GetPutProperty gwtActionProps);

        protected final void modifyNormalGwtActionProperties(GetPutProperty taskProps)
        {
            Entry erpProject = getCurrentErpProject();
            if (erpProject == null)
            {
                return;
            }

            // The project is stored by its numeric fqid, and it is written before the hook runs,
            // so a subclass writing the same key would replace it.
            taskProps.putLongProperty("default_goal", erpProject.getTractionId().getFqid());

            modifyErpProjectEntryAssociatedGwtActionProperties(taskProps);
        }

    }

//----------------------------------------------------------------------------
    // constructor method(s)

    public AbstractERPProjectAssociatedNewArticle(final Configuration config)
    {
        super(config);
    }

//----------------------------------------------------------------------------
    // action methods

    protected final boolean supportsViewBasedEntryCreation()
    {
        // Being final, this keeps view-based entry creation switched off for every subclass.
        return false;
    }

}
