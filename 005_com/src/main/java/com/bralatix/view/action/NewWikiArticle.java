package com.bralatix.view.action;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.PageNameTag;
import com.bralatix.sdk.util.PageNameUtil;
import com.bralatix.sdk.view.ViewActionDisplay;

// only active for page names that aren't assigned yet.
//    Opens the article edit page with the page name preselected for forward links.
public class NewWikiArticle extends NewArticle {

    protected final class NewWikiArticleDisplay extends NewArticleDisplay {

        protected NewWikiArticleDisplay() {
            super();
        }

        // show enabled when the page doesn't exist yet and this user can create a page with this name
        @Override
        public int showToolMode() {
            // A non-null name already means it is unassigned and the user may manage names in its
            // project, as checked in getInitName.
            final PageName name = this.getPageName();
            if (name == null) {
                return 0;
            }
            return -1;
        }

        @Override
        public String getToolDisplayName() {
            return PageNameUtil.getPageNotFoundMessage(this.getPageName());
        }

        @Override
        protected final boolean useTIP() {
            return false;
        }

        /**
         * Without a usable page name there is no client url. Otherwise it is a copy of the request
         * url carrying the forward-link parameters.
         */
        @Override
        protected CTractionUrl getClientUrl() {
            final PageName name = this.getPageName();
            if (name == null) {
                return null;
            }
            final TractionUrl url = this.context.getUrl().copy();
            this.modifyNormalNewUrl(url);
            return url;
        }

        // override to preselect the page name as the forward link name.
        @Override
        protected void modifyNormalNewUrl(TractionUrl url) {
            final PageName name = this.getPageName();
            if (name == null) {
                return;
            }
            final String currentName = PageNameUtil.getCurrentName(name);
            final String currentNameProjectName = PageNameUtil.getProjectName(name);

            // The link is made by name. The page name's project and current name become both the
            // title and the forward-link target.
            url.setParameter("edit_project", currentNameProjectName);
            url.setParameter("edit_title", currentName);
            url.setParameter("edit_link_by_names", "true");
            url.setParameter("edit_forward_link_name", currentName);
            url.setParameter("edit_forward_link_project", currentNameProjectName);
        }

        @Override
        protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps) {
            this.setPMEntryTagDefaults(gwtActionProps);
            this.setForwardLinkNameActionProperties(gwtActionProps);
        }

        private final void setForwardLinkNameActionProperties(GetPutProperty gwtActionProps) {
            final PageName pageName = this.getPageName();
            if (pageName == null) {
                return;
            }
            final Project nameProj = pageName.getProject();
            final int pageNameProjId;
            if (nameProj == null) {
                // A value of -1 is saved when the page name has no project.
                pageNameProjId = -1;
            } else {
                pageNameProjId = nameProj.getId();
            }
            SimpleProperties.saveString(gwtActionProps, "forward_link_name", pageName.getCurrentName());
            SimpleProperties.saveInt(gwtActionProps, "forward_link_projid", pageNameProjId);
            SimpleProperties.saveString(gwtActionProps, "html", i18n.core("gwtrpc_new_page"));
        }

        // page name, looked up once
        private PageName pageName;
        private boolean lookedForName;
        /**
         * Caches the result, including a null, so that getInitName runs only once for each
         * display.
         */
        private final PageName getPageName() {
            if (!this.lookedForName) {
                this.pageName = this.getInitName();
                this.lookedForName = true;
            }
            return this.pageName;
        }

        private final PageNameState getPageNameState() {
            final PageName name = this.getPageName();
            if (name == null) {
                return null;
            }
            // The -1 is passed to PageNameState as it stands, together with the name and its
            // assigned flag.
            return new PageNameState(-1, name, true, name.isAssigned());
        }

        /**
         * If this is an unassigned page name (and you can manage names for it),
         * get the name to use in the new article.
         *
         * @return
         *     A name, or <code>null</code> if there is none to use.
         */
        private final PageName getInitName() {
            // An assigned name gives null, because this action only creates pages for unassigned
            // names.
            final PageName name = PageNameTag.getCurrentPageName(this.context.getCurrentScope());
            if (name == null || name.isAssigned()) {
                return null;
            }
            if (!this.context.getSecurityManager().checkManageNamesQ(name.getProject())) {
                return null;
            }
            return name;
        }

    }

    @Override
    public ViewActionDisplay createActionDisplay() {
        return new NewWikiArticleDisplay();
    }
}
