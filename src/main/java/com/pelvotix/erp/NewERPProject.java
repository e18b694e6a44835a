/*
 * A new-ERP-project action shown only when the current journal request is limited to a single
 * project. The user also needs author, reclassify and admin rights on that project, and otherwise
 * showToolMode returns 0, which hides the tool. It extends NewArticle directly, not the
 * project-associated base, so it neither resolves an owning project nor sets "default_goal".
 */
package com.pelvotix.erp;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.NewArticle;

public final class NewERPProject extends NewArticle
{
    // ======================================================================
    // declarations

    private final class Display extends NewArticleDisplay
    {
        // ------------------------------------------------------------
        // constructors

        private Display(final Context context)
        {
            super(context);
        }

        // ------------------------------------------------------------
        // action methods

        @Override
        public final int showToolMode()
        {
            Project onlyProject = context.getCurrentScope().getCurrentJournalRequest().getOnlyProject();
            // A null result means the request is not tied to one project, and the tool is then
            // hidden.
            if (onlyProject != null)
            {
                TractionSecurityManager securityManager = context.getSecurityManager();
                // All three rights are required; admin is the extra one compared with the other
                // ERP actions.
                if (securityManager.checkAuthorQ(onlyProject)
                    && securityManager.checkReclassifyQ(onlyProject)
                    && securityManager.checkAdminQ(onlyProject))
                {
                    return super.showToolMode();
                }
            }

            return 0;
        }
    }

//----------------------------------------------------------------------------
    // constructor method(s)

    public NewERPProject(final Configuration config)
    {
        super(config);
    }

//----------------------------------------------------------------------------
    // action methods

    @Override
    public final ViewActionDisplay createActionDisplay(final Context context)
    {
        return new Display(context);
    }

}
