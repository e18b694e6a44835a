/*
 * Offers the current user's personal draft for reopening in an editor. The static isAllowed picks
 * a security check by draft kind. The nested display fetches the draft from the current scope at
 * most once through hasDraft, which nearly every display method calls first. When the skin
 * supports GWT actions and the draft uses a form factory, the action is described by the
 * "draft-load" key and the draft id, with no window URL or features. Otherwise getWindowUrl builds
 * an edit-form URL that asks the editor to load the draft by id.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.tag.PersonalDraftsTag;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;

public class LoadPersonalDraft extends NewArticle {

    /**
     * Edit is tested before comment, so a draft reporting both is judged by edit rights on its
     * target; email-reply and new-entry drafts both fall through to the general authoring check.
     */
    public static final boolean isAllowed(Context context, PersonalDraft draft) {
        
        if (draft.isEdit()) {
            return context.getSecurityManager().checkEditQ(draft.getEditTargetId());
        }
        else if (draft.isComment()) {
            return context.getSecurityManager().checkCommentQ(draft.getCommentTargetId(), null);
        }
        else {
            // new entry/reply
            return context.getSecurityManager().checkAuthorQ(null);
        }
    }
    
    
    protected static class LoadPersonalDraftDisplay extends ViewActionDisplay { 

        private PersonalDraft draft;
        /**
         * Separate flag so a null lookup result is also cached; testing draft for null alone would
         * repeat the scope lookup on every call when no draft exists.
         */
        private boolean lookedForDraft = false;

        protected final boolean hasDraft() {
            if(!this.lookedForDraft) {
                this.draft = getInitDraft();
                this.lookedForDraft = true;                
            }
            if(this.draft == null) {
                return false;
            }
            return true;
        }

        /**
         * Overridable source of the draft; the default reads the draft tied to the current scope.
         */
        protected PersonalDraft getInitDraft() {
            return PersonalDraftsTag.getCurrentPersonalDraft(context.getCurrentScope());
        };


        public boolean showForItems() { return false; }
        public boolean showForEntries() { return false; }
        public boolean showForView() { return false; }
        
        // the draft is looked up once and cached; the allowed check only runs when a draft exists
        public int showToolMode() {
            if(!this.hasDraft()) {
                return 0;
            }
            
            if(this.isStillAllowed()) {
                return -1;
            }
            
            return 0;
        }
        
        protected boolean isStillAllowed() {
            return LoadPersonalDraft.isAllowed(context, this.draft);
        }
        
        public String getToolDisplayName() { 
            return i18n.core("action_LoadPersonalDraft_tool", new String[] { this.draftDisplayTitle() } );
        }

        /**
         * @see ViewActionDisplay#getWindowUrl()
         */
        public final String getWindowUrl() {
            if(!this.hasDraft()) return null;
            // GWT actions need no real target, so a no-op javascript URL is returned in place of
            // the editor URL.
            if(getUseGwtAction()) return "javascript:void(0);";
            
            EntryClass entryClass = this.draft.getEntryClass();
            // Works on a copy so the context's own URL is left unchanged.
            TractionUrl url = context.getUrl().copy();
            
            // stash the original type in the URL
            url.setParameter("origtype", context.getUrl().getType());

            // With no entry class the URL keeps the current view type and only the form and draft
            // parameters are set.
            if(entryClass != null) {
                // Draft kinds are tested in the order edit, comment, email reply, then new entry
                // as the fallback, matching the order used in isAllowed.
                if (this.draft.isEdit()) {
                    url.setType(entryClass.getEditEntryViewType(context));
                } else if (this.draft.isComment()) {
                    url.setType(entryClass.getCommentViewType(context));
                } else if (this.draft.isEmailReply()) {
                    url.setType(entryClass.getEmailReplyViewType(context));
                } else {
                    url.setType(entryClass.getNewEntryViewType(context));
                }
            }
            url.setForm("edit");
            // These two parameters tell the edit form parser to load the draft with this id rather
            // than start empty.
            url.setParameter("edit_action", EditFormParser.Action.LOAD_DRAFT.getValue());
            url.setParameter("edit_load_draft_id", this.draft.getId());

            // allow subclasses to modify this url
            this.modifyNormalNewUrl(url);
            
            return url.toString();
        }
        
        public final String getJavascript(String opttype) {
            return null;
        }
        
        public final String getWindowFeatures() {
            if(!this.hasDraft()) return null;
            if(getUseGwtAction()) return null;
            // Like getWindowUrl, this allows for a draft without an entry class.
            EntryClass entryClass = this.draft.getEntryClass();
            if (entryClass == null) return null;
            // A non-null key means the window features come from the user agent's saved
            // preferences, falling back to its new-entry specs when the key holds nothing.
            String key = entryClass.getEditorWindowFeaturesKey(context);
            if (key == null) {
                // use static default
                return entryClass.getEditorWindowFeatures(context);
            } else {
                // use prefs-based default
                return SimpleProperties.loadString(context.getUserAgent(), key,
                                                   context.getUserAgent().getNewEntrySpecs());
            }
        }

        public final String getWindowName() {
            if(!this.hasDraft()) return null;
            if(getUseGwtAction()) return null;
            if (this.draft.getEntryClass() == null) return null;
            return this.draft.getEntryClass().getEditorWindowName(context);
        }

        /**
         * True only when a draft exists, the skin supports GWT actions and the draft itself uses a
         * form factory; the window methods rely on this to return null.
         */
        public final  boolean getUseGwtAction() {
            if(!this.hasDraft()) return false;
            if(!skinSupportsGwtActions()) return false;
            return this.draft.useFormFactory();
        }

        @Override 
        public final String getGwtActionKey() {
            if(getUseGwtAction()) {
                return "draft-load";
            } else {
                return null;
            }
        }

        @Override
        protected final void setGwtActionProperties(GetPutProperty gwtActionProps) {
            // Passes the draft id to the GWT action under the key "id".
            SimpleProperties.saveString(gwtActionProps, "id", this.draft.getId());
        }

        protected void modifyNormalNewUrl(TractionUrl url) { }

        protected final String draftDisplayTitle() {
            // The "?" placeholder is what getToolDisplayName shows when no draft is found.
            if(!this.hasDraft()) return "?";
            return this.draft.getDisplayTitle();
        }
        
    };

    /**
     * Each call returns a new display, so the cached draft lives only as long as that display
     * instance.
     */
    public ViewActionDisplay createActionDisplay() { 
        return new LoadPersonalDraftDisplay();
    }
}
