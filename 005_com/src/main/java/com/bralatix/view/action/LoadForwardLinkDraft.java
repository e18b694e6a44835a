/*
 * Narrows the personal-draft loader to the draft tied to the page name in the current scope.
 * Instead of taking the scope's current draft, it searches the user's drafts for one holding the
 * same page-name state. It shows the tool only when the user may manage names in that page name's
 * project. URL building, window handling and GWT hand-off all come from the parent display.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftManager;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.query.tag.PageNameTag;
import com.bralatix.sdk.view.ViewActionDisplay;

public class LoadForwardLinkDraft extends LoadPersonalDraft {
    
    protected static class LoadForwardLinkDraftDisplay extends LoadPersonalDraftDisplay {
        
        protected PageName getForwardLinkPageName() {
            return PageNameTag.getCurrentPageName(context.getCurrentScope());
        }
        
        /**
         * Builds a page-name state from the scoped name (id -1, flag true, assigned as the name
         * is) and returns the first draft whose states include a match, refetched by id. With no
         * name in scope or no match it returns null, which makes hasDraft false and hides the
         * tool.
         */
        protected final PersonalDraft getInitDraft() {
            PageName forwardLinkPageName = getForwardLinkPageName();
            if (forwardLinkPageName == null) return null;
            
            PageNameState flns = new PageNameState(-1, 
                                                   forwardLinkPageName, 
                                                   true, 
                                                   forwardLinkPageName.isAssigned());
            
            PersonalDraftManager manager = context.getPersonal().getPersonalDrafts();
            for(PersonalDraft draft : manager.getDrafts(false)) {
                for(PageNameState pns : draft.getPageNameStates()) {
                    if (flns.isSameNameState(pns)) return manager.getDraft(draft.getId(), true);
                }
            }
            
            return null;
        }
        
        /**
         * Reached only from showToolMode after hasDraft found a draft, and finding one needed a
         * non-null scoped page name at lookup time.
         */
        protected final boolean isStillAllowed() {
            return context.getSecurityManager().checkManageNamesQ(getForwardLinkPageName().getProject());
        }
        
        
        public final String getToolDisplayName() { 
            return i18n.core("action_LoadForwardLinkDraft_tool", new String[] { this.draftDisplayTitle() });
        }

    };
    
    public ViewActionDisplay createActionDisplay() { 
        return new LoadForwardLinkDraftDisplay();
    }
    
    
    
}
