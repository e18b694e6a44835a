/*
 * Offers a "create page" action for a page name in the current scope that has not yet been
 * assigned to a page. The action is shown only if the user may manage names in that name's
 * project. The display resolves that name once and caches it, and every other step keys off that
 * cached result: tool visibility, display name, client URL and GWT properties. For URL-based
 * creation it fills project, title and forward-link parameters from the name. For GWT it sets tag
 * defaults, the forward link name and project id, and a button label. TIP-based creation is turned
 * off.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.PageNameUtil;
import com.bralatix.sdk.view.ViewActionDisplay;

public final class NewWikiArticle extends NewArticle
{

    //
    // Action Display
    //

    /**
     * The View Action display for creating a page for an unassigned page name
     *
     */
    private final class NewWikiArticleDisplay extends NewArticleDisplay
    {
        /**
         * pageName holds the resolved name, and lookedForName records that resolution already ran;
         * this keeps a null result cached instead of recomputing it on every call.
         */
        private PageName pageName;
        private boolean lookedForName;

        /** Constructor */
        private NewWikiArticleDisplay(Context context)
        {
            super(context);
        }

        @Override
        public int showToolMode()
        {
            // The tool is visible only when getInitName found an unassigned name the user may
            // manage.
            final PageName name = getPageName();
            // 0 hides the tool, -1 shows it
            if (name == null) {
                return 0;
            } else {
                return -1;
            }
        }

        @Override
        public String getToolDisplayName()
        {
            // The label is a "page not found" message built from the cached name.
            return PageNameUtil.getPageNotFoundMessage(getPageName());
        }

        /** override to disable TIP-based creation */
        @Override
        protected final boolean useTIP()
        {
            // Returning false disables TIP-based creation, so only the URL and GWT paths set up
            // below are used.
            return false;
        }


        @Override
        protected CTractionUrl getClientUrl()
        {
            final PageName name = getPageName();
            if (name == null) {
                return null;
            }
            // Working on a copy leaves the context URL untouched; with no page name, no client URL
            // is produced.
            TractionUrl url = context.getUrl().copy();
            modifyNormalNewUrl(url);
            return url;
        }

        @Override
        protected void modifyNormalNewUrl(TractionUrl url)
        {
            // don't call super
            final PageName name = getPageName();
            if (name == null) {
                return;
            }

            // Title and forward-link name both use the name's current form, paired with its
            // project name, so the new page is linked by name to the page name being filled.
            final String currentName = PageNameUtil.getCurrentName(name);
            final String currentNameProjectName = PageNameUtil.getProjectName(name);
            url.setParameter("edit_project", currentNameProjectName);
            url.setParameter("edit_title", currentName);
            url.setParameter("edit_link_by_names", "true");
            url.setParameter("edit_forward_link_name", currentName);
            url.setParameter("edit_forward_link_project", currentNameProjectName);
        }

        @Override
        protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
        {
            // Tag defaults are set first, then the forward-link properties, which are skipped
            // entirely when no name is in scope.
            setPMEntryTagDefaults(gwtActionProps);
            setForwardLinkNameActionProperties(gwtActionProps);
        }

        private final void setForwardLinkNameActionProperties(GetPutProperty gwtActionProps)
        {
            final PageName uname = getPageName();
            if (uname == null) {
                return;
            }

            final Project nameProj = uname.getProject();
            final int id;
            // A page name without a project is passed on as project id -1.
            if (nameProj == null) {
                id = -1;
            } else {
                id = nameProj.getId();
            }

            SimpleProperties.saveString(gwtActionProps,
                    "forward_link_name", uname.getCurrentName());
            SimpleProperties.saveInt(gwtActionProps, "forward_link_projid", id);

            // GWT-specific:
            SimpleProperties.saveString(gwtActionProps, "html", i18n.core("gwtrpc_new_page"));
        }

        /**
         * @return the associated page name, or null if none
         */
        private final PageName getPageName()
        {
            // Only the first call resolves the name; later calls return the cached value,
            // including a cached null.
            if (!lookedForName) {
                pageName = getInitName();
                lookedForName = true;
            }

            return pageName;
        }

        /**
         * @return a page name "state" record for the associated page name, or null if none
         */
        @SuppressWarnings("unused")
        private final PageNameState getPageNameState()
        {
            final PageName pageName = getPageName();
            if (pageName == null) {
                return null;
            }

            return new PageNameState(-1, pageName, true, pageName.isAssigned());
        }

        /**
         * Return the unassigned page name of the current scope, if the user may manage names in its project.
         *
         * @return the context name associated with this request or null if none
         */
        private final PageName getInitName()
        {
            // The candidate is whatever PageName the current scope holds, possibly none.
            final PageName name = context.getCurrentScope().getCurrent(PageName.class);

            // Null or already assigned names are rejected, since there is no unassigned name to
            // create a page for.
            boolean pass = ((name != null) && !name.isAssigned());
            if (!pass) {
                return null;
            }

            // The user must be allowed to manage names in the name's project, otherwise the action
            // is hidden.
            if (!context.getSecurityManager().checkManageNamesQ(name.getProject())) {
                return null;
            }

            return name;
        }
    }

    /**
     * Standard constructor for reflective configuration
     */
    public NewWikiArticle(Configuration config)
    {
        super(config);
    }

    //
    // *Display and URL generator
    //

    @Override
    public final ViewActionDisplay createActionDisplay(Context context)
    {
        // A new display per call means each context gets its own cached page name.
        return new NewWikiArticleDisplay(context);
    }
}
