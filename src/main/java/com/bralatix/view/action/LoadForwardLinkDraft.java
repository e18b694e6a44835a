package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftManager;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 *  Menu option for going to a forwardlink draft for the current view.
 */
public class LoadForwardLinkDraft extends LoadPersonalDraft {

    /**
     * Finds the personal draft that already targets the page name in the current scope, instead of
     * a draft held in scope.
     */
    protected class LoadForwardLinkDraftDisplay extends LoadPersonalDraftDisplay {

        public LoadForwardLinkDraftDisplay(Context context) {
            super(context);
        }

        protected PageName getForwardLinkPageName() {
            return context.getCurrentScope().getCurrent(PageName.class);
        }

        @Override
        protected final PersonalDraft getInitDraft() {
            // get the forward link from the current scope...
            PageName forwardLinkName = getForwardLinkPageName();
            // With no page name in scope there is nothing to match, so no draft is offered.
            if (forwardLinkName == null)
                return null;
            // look at a proxy pagenamestate for the new forwardlink...
            PageNameState pageNameState = new PageNameState(-1, forwardLinkName,
                    true, forwardLinkName.isAssigned());
            // ...and look for pagenamestates for all drafts to match this up
            PersonalDraftManager drafts = context.getPersonal().getPersonalDrafts();
            // Drafts are listed without full contents to keep the scan light; only a match is
            // loaded again in full.
            for (PersonalDraft draft : drafts.getDrafts(false)) {
                for (PageNameState pageNameState2 : draft.getPageNameStates()) {
                    // The proxy state is built with id -1 and only serves as a key for matching
                    // against the drafts' own name states.
                    if (pageNameState.isSameNameState(pageNameState2)) {
                        // a match, so reget the draft with full contents and return it
                        return drafts.getDraft(draft.getId(), true);
                    }
                }
            }
            // No draft names this page, so the menu option stays hidden.
            return null;
        }

        @Override
        protected final boolean isStillAllowed() {
            // Assumes a page name is in scope; this is reached only after hasDraft found a draft,
            // which needs that name.
            return context.getSecurityManager().checkManageNamesQ(getForwardLinkPageName().getProject());
        }

        @Override
        public final String getToolDisplayName() {
            return i18n.core("action_LoadForwardLinkDraft_tool",
                    new String[] { draftDisplayTitle() });
        }

    }

    public LoadForwardLinkDraft(Configuration config) {
        super(config);
    }

    @Override
    public ViewActionDisplay createActionDisplay(Context context) {
        return new LoadForwardLinkDraftDisplay(context);
    }

}
