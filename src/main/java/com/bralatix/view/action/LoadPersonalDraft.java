/*
 * Builds a tool that reopens a saved personal draft in its editor. The display finds the draft
 * only once, through getInitDraft, and caches it. Most getters call hasDraft first, so with no
 * draft the tool returns 0 and the window values come back null. When the skin supports GWT
 * actions and the draft uses the form factory, the click goes through the "draft-load" GWT action
 * with the draft id. Otherwise it becomes an edit-form URL whose view type depends on the draft's
 * kind. The static isAllowed holds the permission rule that isStillAllowed uses.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 *  Menu option for loading a PersonalDraft from the current view.
 */
public class LoadPersonalDraft extends NewArticle {

    /**
     * Chooses the permission check by draft kind in a fixed order: edit rights on the edit target,
     * then comment rights on the comment target, then a general author check. Because edit is
     * tested first, a draft that reports both edit and comment is judged as an edit.
     */
    public static final boolean isAllowed(Context context, PersonalDraft draft) {
        // check that we can write whatever target type this draft is for
        if (draft.isEdit()) {
            return context.getSecurityManager().checkEditQ(draft.getEditTargetId());
        }
        if (draft.isComment()) {
            return context.getSecurityManager().checkCommentQ(draft.getCommentTargetId(), null);
        }
        return context.getSecurityManager().checkAuthorQ(null);
    }

    protected class LoadPersonalDraftDisplay extends ToolViewActionDisplay {

        private PersonalDraft draft;
        /**
         * Separates "not yet looked" from "looked and found nothing", so a null draft is not
         * fetched again on each call.
         */
        private boolean lookedForDraft = false;

        public LoadPersonalDraftDisplay(Context context) {
            super(context);
        }

        /**
         * The first call runs getInitDraft and stores the result, and later calls reuse it; any
         * call that starts with hasDraft gets the lookup.
         */
        protected final boolean hasDraft() {
            if (!lookedForDraft) {
                draft = getInitDraft();
                lookedForDraft = true;
            }
            if (draft==null)
                return false;
            return true;
        }

        /**
         * Default source is the draft in the current scope; subclasses override this, for example
         * to match a draft by page name.
         */
        protected PersonalDraft getInitDraft() {
            return context.getCurrentScope().getCurrent(PersonalDraft.class);
        }

        @Override
        public int showToolMode() {
            if (!hasDraft())
                return 0;

            // The permission is only checked once a draft exists, because isStillAllowed reads the
            // cached draft.
            return isStillAllowed() ? -1 : 0;
        }

        protected boolean isStillAllowed() {
            return LoadPersonalDraft.isAllowed(context,draft);
        }

        @Override
        public String getToolDisplayName() {
            return i18n.core("action_LoadPersonalDraft_tool",
                    new String[] { draftDisplayTitle() });
        }

        @Override
        public final String getWindowUrl() {
            if (!hasDraft())
                return null;
            // On the GWT path the link does nothing by itself, and the click is taken up by the
            // GWT action instead.
            if (getUseGwtAction()) {
                return "javascript:void(0);";
            }
            EntryClass entryClass = draft.getEntryClass();
            TractionUrl url = context.getUrl().copy();
            // Records the view type the user came from in the "origtype" parameter.
            url.setParameter("origtype",context.getUrl().getType());
            // With no entry class the URL keeps its current type but still gets the edit form and
            // load-draft parameters below.
            if (entryClass != null) {
                if (draft.isEdit()) {
                    url.setType(entryClass.getEditEntryViewType(context));
                }
                else if (draft.isComment()) {
                    url.setType(entryClass.getCommentViewType(context));
                }
                else if (draft.isEmailReply()) {
                    url.setType(entryClass.getEmailReplyViewType(context));
                }
                else {
                    url.setType(entryClass.getNewEntryViewType(context));
                }
            }
            url.setForm("edit");
            // Tells the edit form to load the draft, and edit_load_draft_id names which draft.
            url.setParameter("edit_action",EditFormParser.Action.LOAD_DRAFT.getValue());
            url.setParameter("edit_load_draft_id",draft.getId());
            // Subclass hook that can adjust the URL before it is turned into a string.
            modifyNormalNewUrl(url);
            return url.toString();
        }

        @Override
        public final String getJavascript(String opttype) {
            return null;
        }

        /**
         * Like getWindowUrl, this allows for a draft without an entry class.
         */
        @Override
        public final String getWindowFeatures() {
            if (!hasDraft())
                return null;
            if (getUseGwtAction())
                return null;

            EntryClass entryClass = draft.getEntryClass();
            if (entryClass == null)
                return null;
            // XXX: should check draft possibilities matching layout/custom props
            String windowFeaturesPropertyName = entryClass.getEditorWindowFeaturesKey(context);
            // With no property key the entry class gives the features directly; otherwise they are
            // loaded from the user agent under that key, with the user agent's new-entry specs
            // also passed in.
            if (windowFeaturesPropertyName == null) {
                return entryClass.getEditorWindowFeatures(context);
            }
            return SimpleProperties.loadString(
                    context.getUserAgent(),windowFeaturesPropertyName,
                    context.getUserAgent().getNewEntrySpecs());
        }

        @Override
        public final String getWindowName() {
            if (!hasDraft())
                return null;
            if (getUseGwtAction())
                return null;

            if (draft.getEntryClass() == null)
                return null;
            return draft.getEntryClass().getEditorWindowName(context);
        }


        @Override
        public final boolean getUseGwtAction()
        {
            if (!hasDraft())
                return false;
            // The GWT path needs both the skin support and a draft that uses the form factory;
            // either one missing falls back to the URL path.
            if (!skinSupportsGwtActions()) {
                return false;
            }
            return draft.useFormFactory();
        }

        @Override
        public final String getGwtActionKey()
        {
            if(getUseGwtAction())
            {
                return "draft-load";
            }
            else {
                return null;
            }
        }

        @Override
        protected final void setGwtActionProperties(GetPutProperty props)
        {
            // Reads the cached draft directly, so a draft must already have been found;
            // getGwtActionKey returns "draft-load" only in that case.
            SimpleProperties.saveString(props, "id", draft.getId());
        }

        protected void modifyNormalNewUrl(TractionUrl url) {
            // no-op by default; subclasses may adjust the url
        }

        /**
         * Falls back to "?" so the tool label can still be formatted when no draft was found.
         */
        protected final String draftDisplayTitle() {
            if (!hasDraft())
                return "?";
            return draft.getDisplayTitle();
        }

    }

    public LoadPersonalDraft(Configuration config) {
        super(config);
    }

    @Override
    public ViewActionDisplay createActionDisplay(Context context) {
        return new LoadPersonalDraftDisplay(context);
    }

}
